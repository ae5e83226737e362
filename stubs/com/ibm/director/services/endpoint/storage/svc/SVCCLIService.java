// Stand-in for the SVC-family devices' SSH command line: each device is a folder of command outputs.
package com.ibm.director.services.endpoint.storage.svc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The folder that the setting svc.cli.dir names (default example/svc) holds one folder per device,
 * named by the address in the access info http://address:22/; a device folder holds one file per
 * command, named by the command without its svcinfo prefix, in the device's colon-delimited form:
 * a header row, then one row a line. An argument to the command selects the row of that id.
 */
public class SVCCLIService implements ISVCCLIService {
	/** The device folder of an access info such as http://192.0.2.10:22/. */
	public static Path deviceFolder(String accessInfo) {
		String address = accessInfo.replaceFirst("^\\w+://", "").replaceFirst(":\\d+/?$", "").replace("[", "").replace("]", "");
		return Paths.get(System.getProperty("svc.cli.dir", "example/svc"), address);
	}

	public ISVCCLIJob executeCLI(String accessInfo, String command) {
		return executeCLI(accessInfo, List.of(command), SVCConnToken.NORMAL, true);
	}

	public ISVCCLIJob executeCLI(String accessInfo, List<String> commands, SVCConnToken token, boolean flag) {
		Path device = deviceFolder(accessInfo);
		List<List<Map<String, String>>> results = new ArrayList<List<Map<String, String>>>();
		boolean connected = Files.isDirectory(device);
		boolean ok = connected;
		for (String command : commands) {
			List<Map<String, String>> rows = connected ? run(device, command) : null;
			ok &= rows != null;
			results.add(rows);
		}
		return new Job(connected ? 1 : 0, ok ? 0 : 1, results);
	}

	/** The rows the command prints, or null when the device does not know the command. */
	private static List<Map<String, String>> run(Path device, String command) {
		String[] words = command.replaceFirst("^svcinfo\\s+", "").trim().split("\\s+");
		Path output = device.resolve(words[0]);
		if (!Files.isRegularFile(output))
			return null;
		try {
			List<String> lines = Files.readAllLines(output);
			String[] header = lines.get(0).split(":", -1);
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (String line : lines.subList(1, lines.size())) {
				if (line.isBlank())
					continue;
				String[] values = line.split(":", -1);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < header.length && i < values.length; i++)
					row.put(header[i], values[i]);
				if (words.length == 1 || words[words.length - 1].equals(row.get("id")))
					rows.add(row);
			}
			return rows;
		} catch (IOException e) {
			return null;
		}
	}

	private static final class Job implements ISVCCLIJob {
		private final int sshConnCode;
		private final int cliReturnCode;
		private final List<List<Map<String, String>>> results;

		Job(int sshConnCode, int cliReturnCode, List<List<Map<String, String>>> results) {
			this.sshConnCode = sshConnCode;
			this.cliReturnCode = cliReturnCode;
			this.results = results;
		}

		public int getSSHConnCode() {
			return sshConnCode;
		}

		public int getCLIReturnCode() {
			return cliReturnCode;
		}

		public List<Map<String, String>> getResultAsMap() {
			return getResultAsMap(0);
		}

		public List<Map<String, String>> getResultAsMap(int index) {
			return results.get(index);
		}

		public int getResultsLength() {
			return results.size();
		}
	}
}
