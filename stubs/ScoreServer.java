/*
 * Stand-in for the high-score script on the game's web server, which can't be had here.
 * It answers HighScoreTable.saveScore, which sends one request line to port 80 of the host:
 *
 *   GET <script>?<file>,<score>,<asc|desc>,<encoded name>
 *
 * For each connection it reads that line, inserts "score,encoded name" into <file> under its
 * folder, kept best first (highest first for desc, lowest first for asc; a new score goes below
 * older equal ones), answers one line with the rank taken, and closes. HighScoreTable.loadFromUrl
 * reads the file back from the code base.
 *
 * Usage: ScoreServer [port] [folder]     (port 80 and the current folder by default)
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File folder = new File(args.length > 1 ? args[1] : ".");
		try (ServerSocket server = new ServerSocket(port)) {
			while (true) {
				try (Socket client = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
					String answer;
					try {
						answer = "OK " + save(folder, in.readLine());
					} catch (RuntimeException e) {
						answer = "ERROR " + e;
					}
					OutputStream out = client.getOutputStream();
					out.write((answer + "\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				} catch (IOException e) {
					System.err.println("ScoreServer: " + e);
				}
			}
		}
	}

	/**
	 * Inserts the request's score into its file and returns the rank it took, 1 for the best.
	 */
	private static int save(File folder, String request) throws IOException {
		String[] fields = request.substring(request.indexOf('?') + 1).trim().split(",", -1);
		File file = new File(folder, fields[0]);
		long score = Long.parseLong(fields[1]);
		boolean descending = fields[2].equals("desc");
		List<String> lines = file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) : new ArrayList<>();
		int rank = 0;
		while (rank < lines.size()) {
			long other = Long.parseLong(lines.get(rank).split(",")[0]);
			if (descending ? other < score : other > score) break;
			rank++;
		}
		lines.add(rank, score + "," + fields[3]);
		Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
		return rank + 1;
	}
}
