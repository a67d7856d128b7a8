/*
 * Stand-in for a network camera (a device, which the program reaches over HTTP): a plain HTTP server on 127.0.0.1
 * that answers every GET with a small JPEG image and records the paths it was asked for, so that the camera drivers
 * and commands run against it.
 */
package standin.camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera on 127.0.0.1 at a free port; each request is answered with {@link #IMAGE} as image/jpeg.
 */
public class HttpCamera implements Runnable {

	/** The image the camera serves: the start and end markers of a JPEG. */
	public static final byte[] IMAGE = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 };

	private final ServerSocket server;
	private final List<String> requests = new ArrayList<String>();

	public HttpCamera() throws IOException {
		this(0);
	}

	/** A camera at that port of 127.0.0.1 (0: a free one). */
	public HttpCamera(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "stand-in camera " + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	/** @return the port the camera listens on */
	public int getPort() {
		return server.getLocalPort();
	}

	/** @return the request lines received so far, such as "GET /ptz?move=up HTTP/1.1" */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	public void close() throws IOException {
		server.close();
	}

	/** Runs a camera until killed: {@code java -cp target/classes standin.camera.HttpCamera [PORT]} (8090). */
	public static void main(String[] args) throws Exception {
		HttpCamera camera = new HttpCamera(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("stand-in camera on http://127.0.0.1:" + camera.getPort() + "/");
		Thread.currentThread().join();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				String line = in.readLine();
				synchronized (this) {
					requests.add(line);
				}
				while (line != null && line.length() > 0) {
					line = in.readLine();
				}
				OutputStream out = s.getOutputStream();
				// Every path, known or not, gets 200 and the image, where a real camera refuses
				// paths it does not know.
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + IMAGE.length
						+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(IMAGE);
				out.flush();
			} catch (IOException e) {
				// closed, or a client that went away: go on until the server is closed
			}
		}
	}
}
