/*
 * Builds outbound command packets whose buffer starts with the command byte, sends them, then
 * reads replies until a terminating byte arrives. The nested subclasses fill the buffer with fixed
 * argument layouts. The ones implementing JobFilter report whether another job of the same class
 * carries equal stored values. execute writes the length-patched buffer, then loops over incoming
 * frames. Each data frame whose first byte matches the command byte is read raw, dispatched as
 * event 16 and answered with byte 1. A byte 32 frame is read by a BufferedPacket that is queued on
 * the session. Byte 30 or any other byte ends the loop.
 */
package app.job;

import java.io.IOException;

import app.ui.Log2;

public class CommandPacket extends Job {
	public static class CounterPacket extends app.job.CommandPacket {
		private int items=0;

		/**
		 * type2 is not used: command 0 is passed, so appendDescription prints no mType. markLength
		 * comes before two zero ints, and execute calls patchLength before sending.
		 */
		public CounterPacket(byte mainType, int type2) {
			super(mainType, 0);
			buffer.markLength();
			buffer.writeInts(0, 0);
		}

		public void addItem(int filterId, int typeId, int item) {
			buffer.writeInts(filterId, typeId, item);
			items++;
		}

		public void addItem(int conId, int filterId, int typeId, int item) {
			// conId and filterId are merged into one int by ProtocolUtils.combineBytes before the
			// three-int entry is written.
			addItem(ProtocolUtils.combineBytes(conId, filterId), typeId, item);
		}

		/**
		 * Stays true until at least one item has been added, and isEmpty returns the same value.
		 */
		public boolean skip() {
			return items<=0;
		}

		public void addEntry(int filterId, int typeId, int item) {
			addItem(filterId, typeId, item);
		}

		public void addEntryFor(int conId, int filterId, int typeId, int item) {
			addItem(conId, filterId, typeId, item);
		}

		public boolean isEmpty() {
			return skip();
		}
	}

	public static class TwoValuePacket extends app.job.CommandPacket {
		public TwoValuePacket(int cmd, int arg) {
			super((byte) 60, cmd);
			buffer.writeInts(cmd, arg);
		}

	}

	public static class SixValuePacket extends CommandPacket implements JobFilter {

		public int firstValue;
		public int secondValue;
		public int thirdValue;
		public int fourthValue;
		public int sixthValue;
		public int fifthValue;

		@SuppressWarnings("boxing")
		public SixValuePacket(int cmd, int conId, int filterId, int first, int second, int third, int fourth) {
			super((byte) 62, cmd);
			// The buffer gets fourth before third. The fields shift names: thirdValue holds first,
			// fourthValue holds second, fifthValue holds third and sixthValue holds fourth.
			buffer.writeInts(cmd, first, second, fourth, third);
			buffer.writeHeader(conId, filterId);

			firstValue=conId;
			secondValue=filterId;
			thirdValue=first;
			fourthValue=second;
			sixthValue=fourth;
			fifthValue=third;
		}

		@Override
		public boolean accept(Job job) {
			if (job==null) {
				return false;
			}
			if (!(job instanceof SixValuePacket)) {
				return false;
			}
			SixValuePacket t=(SixValuePacket)job;
			// Matches only another SixValuePacket whose six stored values are all equal; the
			// command number and buffer contents are not compared.
			return (firstValue==t.firstValue)&&(secondValue==t.secondValue)&&(thirdValue==t.thirdValue)
			&&(fourthValue==t.fourthValue)&&(sixthValue==t.sixthValue)&&(fifthValue==t.fifthValue);
		}

	}

	public static class FiveValuePacket extends CommandPacket implements JobFilter {

		public int firstValue;
		public int secondValue;
		public int thirdValue;
		public int fifthValue;
		public int fourthValue;

		public FiveValuePacket(int cmd, int conId, int filterId, int first, int second) {
			super((byte) 19, cmd);
			// This form writes 0 where the six-argument constructor writes fifth, so fifthValue is
			// 0 as well.
			buffer.writeInts(cmd, first, 0, second);
			buffer.writeHeader(conId, filterId);

			firstValue=conId;
			secondValue=filterId;
			thirdValue=first;
			fifthValue=0;
			fourthValue=second;
		}

		@SuppressWarnings("boxing")
		public FiveValuePacket(int cmd, int conId, int filterId, int first, int second, int fifth) {
			super((byte) 19, cmd);
			buffer.writeInts(cmd, first, fifth, second);
			buffer.writeHeader(conId, filterId);

			firstValue=conId;
			secondValue=filterId;
			thirdValue=first;
			fifthValue=fifth;
			fourthValue=second;
		}

		@Override
		public boolean accept(Job job) {
			if (job==null) {
				return false;
			}
			if (!(job instanceof FiveValuePacket)) {
				return false;
			}
			FiveValuePacket t=(FiveValuePacket)job;
			return (firstValue==t.firstValue)&&(secondValue==t.secondValue)&&(thirdValue==t.thirdValue)&&(fifthValue==t.fifthValue)&&(fourthValue==t.fourthValue);
		}

	}

	public static class FourValuePacket extends CommandPacket implements JobFilter {

		public int firstValue;
		public int secondValue;
		public int thirdValue;
		public int fourthValue;

		public FourValuePacket(int conId, int filterId, int second, int third) {
			super((byte) 38, 4);
			// Writes conId, then the command 4 from type2, then filterId, then third before
			// second.
			buffer.writeInts(conId, type2, filterId, third, second);
			firstValue=conId;
			secondValue=filterId;
			thirdValue=third;
			fourthValue=second;
		}

		@Override
		public boolean accept(Job job) {
			if (job==null) {
				return false;
			}
			if (!(job instanceof FourValuePacket)) {
				return false;
			}
			FourValuePacket t=(FourValuePacket)job;
			return (firstValue==t.firstValue)&&(secondValue==t.secondValue)&&(thirdValue==t.thirdValue)&&(fourthValue==t.fourthValue);
		}
	}

	public static class SimpleRangePacket extends app.job.CommandPacket {
		public SimpleRangePacket(int cmd, int conId, int filterId, int first, int second) {
			super((byte) 59, cmd);
			buffer.writeInts(cmd, first, second);
			buffer.writeHeader(conId, filterId);
		}

	}

	public int type2;
	/**
	 * The command byte is kept in type and also written first into the buffer, while the
	 * sub-command goes to type2.
	 */
	public CommandPacket(byte cmdId, int cmd) {
		super();
		type=cmdId;
		type2=cmd;
		buffer.writeFirstByte(cmdId);
		flagged=false;
	}

	@Override
	public void appendDescription(StringBuilder sb) {
		if (type2!=0) {
			sb.append("mType=");
			sb.append(type2);
			sb.append(',');
		}
		super.appendDescription(sb);
	}

	public boolean flagged;
	public int receivedCount=0;

	@Override
	public void execute(Session session) throws
	ProtocolException, IOException, InterruptedException {
		super.execute(session);
		// If errorCode is nonzero after super.execute, nothing is sent or read.
		if (errorCode!=0) {
			return;
		}

		buffer.patchLength();
		buffer.setPosition(0);
		session.getOutput().writeBuffer(buffer, description);
		session.getOutput().flush();
		// The buffer is cleared after sending so incoming data frames can be collected into it.
		buffer.reset();

		do {
			byte reason0=session.getInput().readLoggedByte(0);
			if (reason0==type) {
				// data packet
				receivedCount++;
				buffer.reset();
				// The raw length is stored in the buffer ahead of the payload. A set top bit marks
				// compression and is masked off, so 0x80000010 reads 16 bytes.
				int blen=session.getInput().readLeInt();
				buffer.writeInt(blen);
				if ((blen & 0x80000000)==0x80000000) {
					Log2.debug(Job.TAG, "COMPRESSED MARK");
					blen&=0x7fffffff;
				}
				session.getInput().readRawInto(buffer, blen);
				if (errorCode==0) {
					dispatchEvent(16, 0, 0, this);

					// Each data frame read without error is answered with byte 1 before the next
					// byte is read.
					session.getOutput().writeLoggedByte((byte) 1);
					session.getOutput().flush();
				}
			} else if (reason0==30) {
				// Byte 30 ends the exchange once a reply header has been read.
				readHeader(session, new ReplyHeader());
				break;
			} else if (reason0==32) {
				// buffered packet
				BufferedPacket ext=new BufferedPacket(false);
				ext.execute(session);
				session.addBufferedPacket(ext);
			} else {
				// Any other byte goes to handleReply and also ends the loop.
				handleReply(session, reason0, (byte) 1);
				break;
			}
		} while (true);

	}

	@Override
	public void setType(byte cmdId) {
		super.setType(cmdId);
		// Changing the type rebuilds the buffer, discarding any arguments already written.
		buffer.reset();
		buffer.writeFirstByte(cmdId);
	}

}
