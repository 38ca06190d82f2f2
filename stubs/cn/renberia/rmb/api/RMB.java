// Stand-in for the RMB client library, which can't be had (see README): it sends each call as a
// serialized object over one socket to the stand-in server, cn.renberia.rmb.server.RmbServer.
package cn.renberia.rmb.api;

import cn.renberia.rmb.message.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

public class RMB {
	/**
	 * Sends the request and waits up to its timeout for the reply; errCode RMB0001 when none comes.
	 */
	public static Response sendRequest(Request request) throws IOException, ClassNotFoundException {
		try (Socket socket = connect()) {
			socket.setSoTimeout((int) request.getTimeout());
			send(socket, request);
			return (Response) new ObjectInputStream(socket.getInputStream()).readObject();
		} catch (SocketTimeoutException e) {
			return new Response(null, "RMB0001");
		}
	}

	/**
	 * Sends the event and waits for no reply.
	 */
	public static void publish(Message message) throws IOException {
		try (Socket socket = connect()) {
			send(socket, message);
		}
	}

	public static void send(Socket socket, Object call) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.writeObject(call);
		out.flush();
	}

	/**
	 * Connects to the server named by host and port in client.conf under the confPath folder,
	 * localhost:10000 where the file or a key is missing.
	 */
	private static Socket connect() throws IOException {
		Properties conf = new Properties();
		File file = new File(System.getProperty("confPath", "."), "client.conf");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				conf.load(in);
			}
		}
		return new Socket(conf.getProperty("host", "localhost"), Integer.parseInt(conf.getProperty("port", "10000")));
	}
}
