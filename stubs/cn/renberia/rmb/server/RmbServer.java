// Stand-in for the RMB server, which can't be had (see README): it takes the stand-in client's
// calls, prints each, and answers each request for the target service with its own content.
package cn.renberia.rmb.server;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Request;
import cn.renberia.rmb.api.Response;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class RmbServer {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 10000);
		System.out.println("RMB stand-in server listening on port " + server.getLocalPort());
		while (true) {
			final Socket socket = server.accept();
			new Thread() {
				@Override
				public void run() {
					serve(socket);
				}
			}.start();
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			Object call = new ObjectInputStream(s.getInputStream()).readObject();
			Message message = call instanceof Request ? ((Request) call).getMessage() : (Message) call;
			System.out.println(String.format("%s bizSeqNo=%s consumerSeqNo=%s %s", message.getDestination(),
					message.getSysHeader().getGlobalTransId(), message.getSysHeader().getSysCallTransId(),
					message.getContent()));
			if (call instanceof Request) {
				AppHeader appHeader = new AppHeader();
				appHeader.setRetStatus("S");
				RMB.send(s, new Response(Util.createMessage(message.getSysHeader(), appHeader,
						message.getDestination(), message.getContent()), null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
