// Stand-in for the web interface of an IBM tape library: it serves the files of FOLDER, such as the
// reports that CreateThreads reads, over HTTP on 127.0.0.1:PORT. Run as: java stubs/TapeLibrary.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TapeLibrary {
	public static void main(String args[]) throws Exception {
		Path folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Tape library stand-in serving " + folder + " on 127.0.0.1:" + args[0]);
	}
}
