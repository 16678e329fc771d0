/*
 * Connects to several hosts at once and keeps the first socket that answers with byte 82.
 * connectToFirst creates one ConnectAttempt thread per host and port and starts them all. It then
 * polls the shared threads list every 10 ms for up to three minutes. An attempt that gets the
 * hello byte claims winner under the threads lock and notifies the waiter, while every other
 * attempt closes its streams and removes itself. When a winner exists or the time runs out,
 * clearThreads cancels, interrupts and closes whatever attempts remain.
 */
package app.job;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import app.ui.Log2;

public class ParallelConnector {

	public class ConnectAttempt extends Thread {

		public Object lock;

		public String host;
		public int port;
		public PacketInputStream input;
		public PacketOutputStream output;
		public Socket socket;
		/**
		 * 0 means new, 2 connected, 4 received the hello, 3 failed or lost the race, and -1
		 * cancelled by clearThreads.
		 */
		public int state=0;

		@SuppressWarnings("boxing")
		public ConnectAttempt(String host, int port, Object lock) {
			super();
			this.host=host;
			this.port=port;
			this.lock=lock;
		}

		private void closeStreams() {
			Log2.info(logTag, String.format("NSocketInfoThread.run() clear %s:%d", host, port));
			if (input!=null) {
				try {
					input.close();
				} catch (Exception e1) {
					// ignore
				}
			}
			input=null;
			if (output!=null) {
				try {
					output.close();
				} catch (Exception e1) {
					// ignore
				}
			}
			output=null;
			if (socket!=null) {
				try {
					socket.close();
				} catch (Exception e1) {
					// ignore
				}
			}
			socket=null;
		}

		/**
		 * Makes this attempt the winner unless cancelled or another one won first.
		 */
		private void reportActive() {
			// Runs under the threads lock so at most one attempt sets winner. A later successful
			// attempt is marked 3, so its finally block closes its streams.
			if (threads!=null) {
				synchronized (threads) {
					if (state==-1) {
						// cancelled
						return;
					} else if (winner==null) {
						Log2.info(logTag, String.format("NSocketInfoThread.run() active > %s:%d", host, port));
						winner=this;
						threads.notify();
					} else {
						state=3;
					}
					threads.remove(this);
				}
			}
		}

		@Override
		public void run() {
			try {
				Log2.info(logTag, String.format("NSocketInfoThread.run() start %s:%d", host, port));
				InetAddress addr=InetAddress.getByName(host);
				InetSocketAddress sockAddr=new InetSocketAddress(addr, port);
				socket=new Socket();
				Log2.info(logTag, String.format("NSocketInfoThread.run() before connect %s:%d", host, port));
				socket.connect(sockAddr);

				if (!socket.isConnected()) {
					Log2.info(logTag, String.format("!NSocketInfoThread.run() not connected to %s:%d", host, port));
					state=3;
				} else {
					Log2.info(logTag, String.format("NSocketInfoThread.run() connected to %s:%d", host, port));
					state=2;
					InputStream rawIn=socket.getInputStream();
					OutputStream rawOut=socket.getOutputStream();
					input=new PacketInputStream(rawIn);
					output=new PacketOutputStream(rawOut);
					byte reason0=input.readLoggedByte(300000);
					if (reason0==82) {
						Log2.info(logTag, String.format("NSocketInfoThread.run() received hello on %s:%d", host, port));
						state=4;
						reportActive();
					} else {
						Log2.info(logTag, String.format("!NSocketInfoThread.run() received %d on %s:%d", reason0, host, port));
						state=3;
					}
				}

			} catch (Exception e) {
				Log2.warn(logTag, String.format("NSocketInfoThread.run() except %s:%d - %s", host, port, e.getMessage()));
				state=3;
			} finally {
				// Only the winner, at state 4, keeps its socket and streams open; every other
				// outcome closes them.
				if (state!=4) {
					closeStreams();
				}
				if (threads!=null) {
					synchronized (threads) {
						// Removal lets connectToFirst see an empty list and stop waiting when no
						// attempt succeeded.
						threads.remove(this);
					}
				}

			}
		}

	}

	public String logTag="NSERVERPORT";
	public static int instanceCount;

	@SuppressWarnings("boxing")
	public static ArrayList<String> keysAsList(Map<String, Integer> map) {
		ArrayList<String> result=new ArrayList<String>();
		try {
			@SuppressWarnings("unused")
			Random rnd=new Random();
			ArrayList<String> l2=new ArrayList<String>(map.keySet());
			int sz=l2.size();
			for (int i=0; i<sz; i++) {
				result.add(l2.get(i));
			}
		} catch (Exception e) {
			result.addAll(map.keySet());
		}
		return result;
	}

	public ArrayList<ConnectAttempt> threads=new ArrayList<ConnectAttempt>();
	public ConnectAttempt winner=null;

	public ParallelConnector() {
		// The static counter gives each instance its own log tag; for example, the second instance
		// uses NSERVERPORT2.
		instanceCount++;
		logTag=String.format("NSERVERPORT%d", instanceCount);
	}

	public boolean connectToFirst(Map<String, Integer> hosts) {
		if ((hosts==null)||(hosts.size()==0)) {
			return false;
		}
		@SuppressWarnings("boxing")
		ArrayList<String> hn=keysAsList(hosts);
		Object lock=new Object();
		for (String hostname : hn) {
			// Returns false without starting any attempt if the session is no longer active.
			if (!Session.isActive()) {
				return false;
			}
			if (hostname==null) {
				continue;
			}
			Integer port=hosts.get(hostname);
			if (port==null) {
				continue;
			}
			try {
				ConnectAttempt t1=new ConnectAttempt(hostname, port, lock);
				threads.add(t1);
			} catch (Exception e) {
				Log2.warn(logTag, e.getMessage());
			}
		}

		// All attempts are queued before any starts, so the list is complete before threads begin
		// removing themselves.
		for (int i=0; i<threads.size(); i++) {
			ConnectAttempt t1=threads.get(i);
			if (t1!=null) {
				t1.start();
			}
		}

		long maxTime=System.currentTimeMillis()+(3*60*1000);
		while (System.currentTimeMillis()<maxTime) {
			if (threads!=null) {
				synchronized (threads) {
					try {
						// The short wait ends early on a notify from reportActive, and the state
						// is rechecked on every round.
						threads.wait(10);
					} catch (Exception e) {
						// ignore
					}
					if (winner!=null) {
						clearThreads();
						return true;
					} else if (threads.size()==0) {
						// done but no winner
						return false;
					}
				}
			}
		}
		if (threads!=null) {
			synchronized (threads) {
				// On timeout the remaining attempts are cancelled, and winner is checked again in
				// case it was set after the last poll.
				clearThreads();
			}
		}
		if (winner!=null) {
			return true;
		}
		return false;
	}

	public void clearThreads() {
		for (int i=0; i<threads.size(); i++) {
			ConnectAttempt t1=threads.get(i);
			if (t1!=null) {
				// Setting -1 first makes reportActive refuse the win if this attempt gets its
				// hello late.
				t1.state=-1;
				try {
					Log2.info(logTag, String.format("doUnsafeClearConnectThreadsList() interrupt %s:%d", t1.host, t1.port));
					t1.interrupt();
				} catch (Exception e) {
					// ignore
				}
				// close the socket to unblock pending IO
				try {
					if (t1.socket!=null) {
						t1.socket.close();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
		threads.clear();
	}

}
