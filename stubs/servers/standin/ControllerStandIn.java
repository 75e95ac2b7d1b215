// A plain stand-in for the heating controller device (UDP, default 127.0.0.1:6653), written from
// the app's callers only. It is not the real device: it keeps a small state (registers holding
// the zone table, modules, programs, consumption) that orders change and queries read back, and
// answers each command in the form the app parses. Every reply datagram ends with one terminator
// byte, which the app drops.
package standin;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class ControllerStandIn implements Closeable {

	public static final int DEFAULT_PORT = 6653;
	/** The byte closing every reply datagram (the app drops the last byte of each reply). */
	public static final byte TERMINATOR = '\r';

	// Zone table registers (the addresses the app writes with OPMW):
	// heating zone ids at 8+pos (pos 1..120), their 199/201/202 module counts at +120/+240/+360;
	// load zone ids at 488+pos, their 200 module counts at +120.
	private static final int HEATING_BASE = 8;
	private static final int LOAD_BASE = 488;
	private static final int ZONE_TABLE_END = 728;
	/** OPS38 fields [2..37] are registers 3849..3884: [2..5] controller IP, [30..33] server IP. */
	private static final int OPS38_BASE = 3849;
	/** OPS43 fields [2..37] are registers 4412..4447: [6] NTP port, [7..10] NTP IP. */
	private static final int OPS43_BASE = 4412;
	private static final int BLOCK_LEN = 36;

	/** A module's state. Public fields, so tests can read and seed them directly. */
	public static final class Module {
		public final int type;
		public final int zone;
		public final int number;
		/** 199: room temperature in tenths of a degree C (the offset register is added on read). */
		public int roomTenths;
		/** 199: the set point as last ordered with *T (whole degrees, +128 for a half). */
		public int setpoint = 21;
		/** 200: 1 on, 0 off. 201/202: level in percent 0..100. */
		public int level;
		/** Output power in watts (*UG, OPZI power). */
		public int powerW;
		/** Advanced registers "page#reg" (read with ?E#page#reg, written with SEP#page#reg#v). */
		public final Map<String, Integer> adv = new TreeMap<String, Integer>();
		/** Holiday: days left (253 = off), start hour and minute, temperature code (251 = program). */
		public int holidayDays = 253, holidayHour, holidayMinute, holidayCode = 251;
		/** Consumption coefficient in thousandths, and counts: 8 days (slot 0 today), 7 months. */
		public int coefficient = 1000;
		public final int[] week = new int[8];
		public final int[] sixMonths = new int[7];
		/** Last -TU arguments. */
		public String tu = "";

		Module(int type, int zone, int number) {
			this.type = type;
			this.zone = zone;
			this.number = number;
			roomTenths = 195 + 5 * zone + 3 * number;
			powerW = type == 199 ? 1000 : type == 200 ? 2000 : 100;
			adv.put("0#6", 0);     // window sensor
			adv.put("0#8", 0);     // keypad lock flags
			adv.put("0#9", 0);     // offset, signed byte of tenths
			adv.put("1#20", 7);    // frost protection
			adv.put("1#22", 0);    // boost hours
			adv.put("1#124", 3);   // output power step 0..5
			adv.put("1#224", 39);  // heating units (36/136 are Fahrenheit)
			for (int i = 0; i < week.length; i++) {
				week[i] = 10 + (7 * zone + 3 * number + 5 * i) % 50;
			}
			for (int i = 0; i < sixMonths.length; i++) {
				sixMonths[i] = 300 + 40 * zone + 25 * number + 35 * i;
			}
		}

		@Override
		public String toString() {
			return "Module[" + type + "/" + zone + "/" + number + " room=" + roomTenths + " sp=" + setpoint
					+ " level=" + level + " power=" + powerW + " adv=" + adv + " holiday=" + holidayDays + ","
					+ holidayHour + "," + holidayMinute + "," + holidayCode + "]";
		}
	}

	/** A zone's week program: 7 days x 6 blocks x (value, start h, start m, end h, end m). */
	public static final class Program {
		public final int[][] days = new int[7][30];
		public boolean active = true;

		Program(int type) {
			for (int[] day : days) {
				for (int b = 0; b < 6; b++) {
					day[b * 5] = type == 199 ? 5 : 253;
					day[b * 5 + 1] = 24;
					day[b * 5 + 2] = 60;
					day[b * 5 + 3] = 24;
					day[b * 5 + 4] = 60;
				}
			}
		}
	}

	// ---------------------------------------------------------------- state
	private String firmware = "V20.03.02";
	private int idA = 12, idB = 34, idU = 74565;
	private int syncId = 1;
	/** Program sync ids for 199, 201, 202, 200 (OPS1 fields 3..6). */
	private final int[] programSyncIds = { 1, 1, 1, 1 };
	private final Map<Integer, Integer> registers = new TreeMap<Integer, Integer>();
	private final Map<String, Module> modules = new HashMap<String, Module>();
	private final Map<String, Program> programs = new HashMap<String, Program>();
	private boolean ntpQuerySupported = true;
	private LocalDateTime clockBase = null;
	private long clockSetAt;

	// association (OPZA) and clone brokering (OPBS/OPBR)
	private int[] pendingAssociation = null; // type, zone, count
	private int partnerCode = 216, partnerSlots = 4;
	private String partnerInfo = "1";
	private final List<String> associations = new ArrayList<String>();
	private String cloneSender = null, cloneReceiver = null;

	// recovery (OPRR/OPRS)
	private String lastRequest = null, lastResult = null;

	// faults
	private boolean silent = false;
	private final Set<String> silentPrefixes = new HashSet<String>();
	private final Set<String> silentZones = new HashSet<String>();
	private final Set<String> failingModules = new HashSet<String>();
	private final Map<String, String> answers = new HashMap<String, String>();
	private final Map<String, Long> slowPrefixes = new HashMap<String, Long>();

	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> exchanges = Collections.synchronizedList(new ArrayList<String>());

	private DatagramSocket socket;
	private Thread thread;

	/** State with the default seed; not listening until listen() is called. */
	public ControllerStandIn() {
		seedDefault();
	}

	/** Starts on 127.0.0.1 with the default seed; port 0 picks a free port. */
	public static ControllerStandIn start(int port) throws IOException {
		ControllerStandIn c = new ControllerStandIn();
		c.listen("127.0.0.1", port);
		return c;
	}

	/** Starts on host:port, seeded from a properties file when seedFile is not null. */
	public static ControllerStandIn start(String host, int port, String seedFile) throws IOException {
		ControllerStandIn c = new ControllerStandIn();
		if (seedFile != null) {
			c.loadSeed(seedFile);
		}
		c.listen(host, port);
		return c;
	}

	public synchronized ControllerStandIn listen(String host, int port) throws IOException {
		if (socket != null) {
			throw new IllegalStateException("already listening");
		}
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
		InetAddress local = socket.getLocalAddress();
		byte[] ip = local.isAnyLocalAddress() ? new byte[] { 127, 0, 0, 1 } : local.getAddress();
		for (int i = 0; i < 4 && i < ip.length; i++) {
			registers.put(OPS38_BASE + i, ip[i] & 0xff);
		}
		thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "controller-standin-" + socket.getLocalPort());
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public int getPort() {
		return socket == null ? -1 : socket.getLocalPort();
	}

	public String getHost() {
		return socket == null ? null : socket.getLocalAddress().getHostAddress();
	}

	@Override
	public void close() {
		DatagramSocket s = socket;
		if (s != null) {
			s.close();
		}
		if (thread != null) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void serve() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(in);
			} catch (SocketException e) {
				return; // closed
			} catch (IOException e) {
				continue;
			}
			String cmd = new String(in.getData(), in.getOffset(), in.getLength(), StandardCharsets.ISO_8859_1);
			String reply = handle(cmd, in.getAddress());
			if (reply != null) {
				byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
				byte[] out = new byte[body.length + 1];
				System.arraycopy(body, 0, out, 0, body.length);
				out[body.length] = TERMINATOR;
				try {
					socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				} catch (IOException e) {
					// the asker went away
				}
			}
		}
	}

	/** Sends the discovery datagram the real device broadcasts: OPOK,idA,idB,0 + terminator. */
	public void sendDiscovery(String host, int port) throws IOException {
		String text;
		synchronized (this) {
			text = "OPOK," + idA + "," + idB + ",0";
		}
		byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] out = new byte[body.length + 1];
		System.arraycopy(body, 0, out, 0, body.length);
		out[body.length] = TERMINATOR;
		DatagramPacket p = new DatagramPacket(out, out.length, new InetSocketAddress(InetAddress.getByName(host), port));
		if (socket != null) {
			socket.send(p);
		} else {
			DatagramSocket s = new DatagramSocket();
			try {
				s.setBroadcast(true);
				s.send(p);
			} finally {
				s.close();
			}
		}
	}

	// ---------------------------------------------------------------- dispatch

	/**
	 * Answers one command as the device would; null means no datagram goes back. Public so tests
	 * can drive the logic without a socket (the terminator is not included).
	 */
	public synchronized String handle(String raw, InetAddress from) {
		String cmd = raw;
		while (cmd.length() > 0 && (cmd.charAt(cmd.length() - 1) == '\0' || cmd.charAt(cmd.length() - 1) == '\r'
				|| cmd.charAt(cmd.length() - 1) == '\n')) {
			cmd = cmd.substring(0, cmd.length() - 1);
		}
		received.add(cmd);
		if (silent) {
			exchanges.add(cmd + " => (silent)");
			return null;
		}
		String reply;
		if (cmd.startsWith("OPRR")) {
			// The last request heard, echoed, so the app can tell it arrived.
			reply = "OPRR" + (lastRequest == null ? "" : lastRequest);
		} else if (cmd.startsWith("OPRS")) {
			// The outcome of the last request heard.
			boolean ok = lastResult != null && (lastResult.startsWith("OPOK") || lastResult.equals("OK")
					|| lastResult.startsWith("OK,"));
			reply = "OPRS" + (ok ? "OPOK" : "OPER");
		} else {
			if (isSilencedZone(cmd)) {
				exchanges.add(cmd + " => (zone silent)");
				return null; // not heard: not run, not remembered
			}
			for (Map.Entry<String, Long> slow : slowPrefixes.entrySet()) {
				if (cmd.startsWith(slow.getKey())) {
					try {
						Thread.sleep(slow.getValue());
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			try {
				reply = answers.containsKey(cmd) ? answers.get(cmd) : execute(cmd, from);
			} catch (RuntimeException e) {
				reply = "OPER"; // malformed
			}
			lastRequest = cmd;
			lastResult = reply;
			for (String p : silentPrefixes) {
				if (cmd.startsWith(p)) {
					exchanges.add(cmd + " => (reply dropped) " + reply);
					return null;
				}
			}
		}
		exchanges.add(cmd + " => " + reply);
		return reply;
	}

	private String execute(String cmd, InetAddress from) {
		if (cmd.startsWith("OP")) {
			return op(cmd, from);
		}
		if (cmd.startsWith("R#") || cmd.startsWith("D#")) {
			return moduleCommand(cmd);
		}
		return "OPER";
	}

	// ---------------------------------------------------------------- OP family

	private String op(String cmd, InetAddress from) {
		String body = cmd.endsWith("/") ? cmd.substring(0, cmd.length() - 1) : cmd;
		if (body.equals("OPF")) {
			return "OPOK," + firmware + "," + idA + "." + idB + "," + idU;
		}
		if (body.equals("OPNZ")) {
			return "OPOK," + idA + "," + idB + ",0";
		}
		if (body.equals("OPNE")) { // reboot
			pendingAssociation = null;
			cloneSender = null;
			cloneReceiver = null;
			return "OPOK";
		}
		if (body.startsWith("OPS")) {
			return status(Integer.parseInt(body.substring(3)));
		}
		if (body.startsWith("OPMR")) {
			return "OPOK," + reg(Integer.parseInt(body.substring(4).trim()));
		}
		if (body.startsWith("OPMW")) {
			String[] f = body.substring(4).split(",");
			writeRegisters(Integer.parseInt(f[0].trim()), new int[] { Integer.parseInt(f[1].trim()) });
			return "OPOK";
		}
		if (body.startsWith("OPW")) {
			String[] f = body.substring(3).split(",");
			int start = Integer.parseInt(f[0].trim());
			int[] values = new int[f.length - 2];
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(f[i + 2].trim());
			}
			writeRegisters(start, values);
			return "OPOK";
		}
		if (body.startsWith("OPH")) {
			return setClock(body.substring(3));
		}
		if (body.startsWith("OPZA")) {
			return associate(body.substring(4).split(","));
		}
		if (body.startsWith("OPZI")) {
			return addModule(body.substring(4).split(","));
		}
		String ip = from == null ? "127.0.0.1" : from.getHostAddress();
		if (body.equals("OPBS")) {
			if (cloneSender != null && !cloneSender.equals(ip)) {
				return "OP";
			}
			cloneSender = ip;
			return cloneReceiver == null ? "OPOK" : "OPOK," + cloneReceiver;
		}
		if (body.equals("OPBR")) {
			if (cloneReceiver != null && !cloneReceiver.equals(ip)) {
				return "OP";
			}
			cloneReceiver = ip;
			return cloneSender == null ? "OPOK" : "OPOK," + cloneSender;
		}
		if (body.equals("OPBI")) {
			cloneSender = null;
			cloneReceiver = null;
			return "OPOK";
		}
		return "OPER";
	}

	private String status(int n) {
		StringBuilder sb = new StringBuilder("OPOK,OPS" + n);
		switch (n) {
		case 1:
			sb.append(',').append(syncId);
			for (int id : programSyncIds) {
				sb.append(',').append(id);
			}
			sb.append(',').append(idA).append(',').append(idB);
			sb.append(',').append(idU & 0xff).append(',').append((idU >> 8) & 0xff).append(',').append((idU >> 16) & 0xff);
			return sb.toString();
		case 2:
		case 6:
			for (int id : zoneIds(n == 6)) {
				sb.append(',').append(id);
			}
			return sb.toString();
		case 3:
		case 4:
		case 5:
		case 7: {
			int type = n == 3 ? 199 : n == 4 ? 201 : n == 5 ? 202 : 200;
			for (int id : zoneIds(type == 200)) {
				sb.append(',').append(moduleCount(type, id));
			}
			return sb.toString();
		}
		case 38:
			return block(sb, OPS38_BASE);
		case 43:
			return ntpQuerySupported ? block(sb, OPS43_BASE) : "OPER";
		default:
			return "OPER";
		}
	}

	private String block(StringBuilder sb, int base) {
		for (int i = 0; i < BLOCK_LEN; i++) {
			sb.append(',').append(reg(base + i));
		}
		return sb.toString();
	}

	private void writeRegisters(int start, int[] values) {
		for (int i = 0; i < values.length; i++) {
			registers.put(start + i, values[i]);
		}
		if (start <= ZONE_TABLE_END && start + values.length - 1 > HEATING_BASE) {
			syncId++; // the zone table changed
			prune();
		}
	}

	/** "hhmmssd/dd,mm,yy": sets the clock in every module; OPER,<types> names types that failed. */
	private String setClock(String arg) {
		String[] halves = arg.split("/");
		String t = halves[0];
		int h = Integer.parseInt(t.substring(0, 2));
		int mi = Integer.parseInt(t.substring(2, 4));
		int s = Integer.parseInt(t.substring(4, 6));
		LocalDateTime now = LocalDateTime.now();
		int day = now.getDayOfMonth(), month = now.getMonthValue(), year = now.getYear();
		if (halves.length > 1) {
			String[] d = halves[1].split(",");
			day = Integer.parseInt(d[0].trim());
			month = Integer.parseInt(d[1].trim());
			year = 2000 + Integer.parseInt(d[2].trim());
		}
		clockBase = LocalDateTime.of(year, month, day, h, mi, s);
		clockSetAt = System.nanoTime();
		Set<Integer> failedTypes = new java.util.TreeSet<Integer>();
		for (String key : failingModules) {
			String[] k = key.split(":");
			int type = Integer.parseInt(k[0]);
			if (exists(type, Integer.parseInt(k[1]), Integer.parseInt(k[2]))) {
				failedTypes.add(type);
			}
		}
		if (failedTypes.isEmpty()) {
			return "OPOK";
		}
		StringBuilder sb = new StringBuilder("OPER");
		for (int type : failedTypes) {
			sb.append(',').append(type);
		}
		return sb.toString();
	}

	private LocalDateTime clock() {
		if (clockBase == null) {
			return LocalDateTime.now();
		}
		return clockBase.plusNanos(System.nanoTime() - clockSetAt);
	}

	/** Start: type,zone,count,1. End: type,group,sub,2,code,info,count,(h,m) x count. */
	private String associate(String[] f) {
		int type = Integer.parseInt(f[0].trim());
		int phase = Integer.parseInt(f[3].trim());
		if (phase == 1) {
			int zone = Integer.parseInt(f[1].trim());
			if (zonePos(type == 200, zone) < 0) {
				return "OPER";
			}
			int count = Integer.parseInt(f[2].trim());
			pendingAssociation = new int[] { type, zone, count };
			return "OPOK," + partnerCode + "," + type + "," + zone + "," + count + "," + partnerInfo + "," + partnerSlots;
		}
		if (phase == 2 && pendingAssociation != null && f.length >= 7) {
			int group = Integer.parseInt(f[1].trim());
			int sub = Integer.parseInt(f[2].trim());
			int slots = Integer.parseInt(f[6].trim());
			if (pendingAssociation[0] != type || pendingAssociation[1] != group || pendingAssociation[2] != sub
					|| f.length != 7 + 2 * slots) {
				return "OPER";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 4; i < f.length; i++) {
				sb.append(i == 4 ? "" : ",").append(f[i].trim());
			}
			associations.add(type + "," + group + "," + sub + "," + sb);
			pendingAssociation = null;
			return "OPOK";
		}
		return "OPER";
	}

	/** type,zone,n[,power]: module n joins the zone. */
	private String addModule(String[] f) {
		int type = Integer.parseInt(f[0].trim());
		int zone = Integer.parseInt(f[1].trim());
		int n = Integer.parseInt(f[2].trim());
		int pos = zonePos(type == 200, zone);
		if (pos < 0 || n < 1 || countAddress(type, pos) < 0) {
			return "OPER";
		}
		int addr = countAddress(type, pos);
		if (reg(addr) < n) {
			registers.put(addr, n);
		}
		Module m = module(type, zone, n);
		if (f.length > 3) {
			m.powerW = Integer.parseInt(f[3].trim());
		}
		syncId++;
		return "OPOK";
	}

	// ---------------------------------------------------------------- R# / D# family

	private boolean isSilencedZone(String cmd) {
		if (silentZones.isEmpty() || !(cmd.startsWith("R#") || cmd.startsWith("D#"))) {
			return false;
		}
		try {
			int[] h = header(cmd);
			return silentZones.contains(h[0] + ":" + h[1]);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** type, zone, n from R#[type#]zone#n#0#0*op. */
	private static int[] header(String cmd) {
		int star = cmd.indexOf('*');
		String[] f = cmd.substring(2, star).split("#");
		if (f.length == 4) {
			return new int[] { 199, Integer.parseInt(f[0]), Integer.parseInt(f[1]) };
		}
		if (f.length == 5) {
			return new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]) };
		}
		throw new IllegalArgumentException("bad header " + cmd);
	}

	private String moduleCommand(String cmd) {
		int star = cmd.indexOf('*');
		if (star < 0) {
			return "OPER";
		}
		int[] h = header(cmd);
		int type = h[0], zone = h[1], n = h[2];
		if (type < 199 || type > 202) {
			return "OPER";
		}
		String op = cmd.substring(star + 1);
		if (op.endsWith("/")) {
			op = op.substring(0, op.length() - 1);
		}
		List<Integer> targets = new ArrayList<Integer>();
		if (cmd.startsWith("D#")) {
			for (int i = 1; i <= n; i++) {
				targets.add(i);
			}
		} else {
			targets.add(n);
		}
		List<Module> ok = new ArrayList<Module>();
		List<Integer> failed = new ArrayList<Integer>();
		for (int m : targets) {
			if (exists(type, zone, m) && !failingModules.contains(type + ":" + zone + ":" + m)) {
				ok.add(module(type, zone, m));
			} else {
				failed.add(m);
			}
		}
		String reply = ok.isEmpty() ? null : apply(type, zone, ok, op);
		if (reply == null && ok.isEmpty() && failed.isEmpty()) {
			return "ER";
		}
		if (!failed.isEmpty()) {
			StringBuilder sb = new StringBuilder("ER");
			for (int m : failed) {
				sb.append(',').append(m);
			}
			return sb.toString();
		}
		return reply;
	}

	/** Runs op on the modules that answered; the reply of the first one is the answer. */
	private String apply(int type, int zone, List<Module> ms, String op) {
		Module first = ms.get(0);
		// ---- queries
		if (op.equals("?T")) {
			return temperature(first);
		}
		if (op.equals("?N")) {
			return "OK," + (type == 199 ? first.setpoint : type == 200 ? first.level : codeFromLevel(type, first.level));
		}
		if (op.equals("?F")) {
			int room = room(first);
			return "OK," + room / 10 + "," + room % 10 + "," + first.setpoint + "," + adv(first, "1#224") + ","
					+ adv(first, "0#6") + "," + adv(first, "0#8") + "," + adv(first, "0#9") + ","
					+ (program(type, zone).active ? 1 : 12);
		}
		if (op.equals("?RH")) {
			LocalDateTime t = clock();
			int dow = t.getDayOfWeek().getValue() - 1; // Monday 0
			return "OK," + t.getHour() + "," + t.getMinute() + "," + t.getSecond() + "," + dow + ","
					+ t.getDayOfMonth() + "," + t.getMonthValue() + "," + (t.getYear() - 2000) + "," + first.setpoint
					+ "," + (program(type, zone).active ? 1 : 0) + "," + first.holidayDays + "," + first.holidayHour
					+ "," + first.holidayMinute + "," + first.holidayCode;
		}
		if (op.startsWith("?E#")) {
			String[] f = op.substring(3).split("#");
			return "OK," + adv(first, Integer.parseInt(f[0]) + "#" + Integer.parseInt(f[1]));
		}
		if (op.equals("?UD")) {
			return "OK," + first.coefficient + join(first.week);
		}
		if (op.equals("?UM")) {
			return "OK," + first.coefficient + join(first.sixMonths);
		}
		if (op.equals("?UI")) {
			return legacyConsumption(first);
		}
		if (op.startsWith("?P")) {
			int day = Integer.parseInt(op.substring(2));
			Program p = program(type, zone);
			return "OK," + day + "," + (p.active ? 1 : 0) + join(p.days[day]);
		}
		if (op.startsWith("OD")) {
			int day = Integer.parseInt(op.substring(2));
			Program p = program(type, zone);
			return "OK" + join(p.days[day]) + "," + day + "," + type + "," + zone + "," + (p.active ? 1 : 0);
		}
		// ---- orders
		if (op.startsWith("T") && type == 199) {
			int v = Integer.parseInt(op.substring(1));
			for (Module m : ms) {
				m.setpoint = v;
			}
			return "OK";
		}
		if (op.startsWith("Q#") && type == 200) {
			int v = Integer.parseInt(op.substring(2));
			for (Module m : ms) {
				m.level = v == 1 ? 1 : 0;
			}
			return "OK";
		}
		if ((op.startsWith("L#") && type == 201) || (op.startsWith("M#") && type == 202)) {
			int level = levelFromCode(type, Integer.parseInt(op.substring(2)));
			if (level < 0) {
				return "OPER";
			}
			for (Module m : ms) {
				m.level = level;
			}
			return "OK";
		}
		if (op.startsWith("P#")) {
			String[] f = op.substring(2).split("#");
			if (f.length != 31) {
				return "OPER";
			}
			int mask = Integer.parseInt(f[0]);
			int[] blocks = new int[30];
			for (int i = 0; i < 30; i++) {
				blocks[i] = Integer.parseInt(f[i + 1]);
			}
			Program p = program(type, zone);
			for (int d = 0; d < 7; d++) {
				if ((mask & (1 << d)) != 0) {
					p.days[d] = blocks.clone();
				}
			}
			programSyncIds[syncSlot(type)]++;
			return "OK";
		}
		if (op.equals("ON") || op.equals("OFF")) {
			program(type, zone).active = op.equals("ON");
			programSyncIds[syncSlot(type)]++;
			return "OK";
		}
		if (op.startsWith("RH#")) {
			String[] f = op.substring(3).split("#");
			int days = Integer.parseInt(f[0]);
			for (Module m : ms) {
				if (days <= 0) {
					m.holidayDays = 253;
					m.holidayHour = 0;
					m.holidayMinute = 0;
					m.holidayCode = 251;
				} else {
					m.holidayDays = days;
					m.holidayHour = Integer.parseInt(f[1]);
					m.holidayMinute = Integer.parseInt(f[2]);
					m.holidayCode = Integer.parseInt(f[3]);
				}
			}
			return "OK";
		}
		if (op.startsWith("SEP#")) {
			String[] f = op.substring(4).split("#");
			int v = Integer.parseInt(f[2]);
			for (Module m : ms) {
				m.adv.put(Integer.parseInt(f[0]) + "#" + Integer.parseInt(f[1]), v);
			}
			return "OK," + v; // the register read back
		}
		if (op.startsWith("-TU")) {
			String args = op.length() > 4 ? op.substring(4).replace('#', ',') : "";
			for (Module m : ms) {
				m.tu = args;
			}
			return "OK," + args;
		}
		if (op.startsWith("UG")) {
			int w = Integer.parseInt(op.substring(2));
			for (Module m : ms) {
				m.powerW = w;
			}
			return "OK";
		}
		if (op.equals("UDEL")) {
			for (Module m : ms) {
				java.util.Arrays.fill(m.week, 0);
				java.util.Arrays.fill(m.sixMonths, 0);
			}
			return "OK";
		}
		return "OPER";
	}

	private static int adv(Module m, String key) {
		Integer v = m.adv.get(key);
		return v == null ? 0 : v;
	}

	private boolean aeroflow() {
		String f = firmware.toUpperCase();
		return f.startsWith("VFS") || f.startsWith("VT");
	}

	/** Room temperature in tenths, with the offset register (signed byte of tenths) added. */
	private static int room(Module m) {
		int t = m.roomTenths + (byte) adv(m, "0#9");
		int units = adv(m, "1#224");
		if (units == 36 || units == 136) {
			t = t * 9 / 5 + 320;
		}
		return Math.max(0, t);
	}

	/** Aeroflow: OK,whole,tenths,setpoint. Otherwise: OK,room,setpoint. */
	private String temperature(Module m) {
		int t = room(m);
		if (aeroflow()) {
			return "OK," + t / 10 + "," + t % 10 + "," + m.setpoint;
		}
		return "OK," + (t + 5) / 10 + "," + m.setpoint;
	}

	/** 36 fields: [9] coefficient, [14..21] week counts, [22..35] six months as high,low pairs. */
	private static String legacyConsumption(Module m) {
		StringBuilder sb = new StringBuilder("OK");
		sb.append(',').append(m.zone).append(',').append(m.number).append(',').append(m.type);
		for (int i = 4; i <= 8; i++) {
			sb.append(",0");
		}
		sb.append(',').append(m.coefficient);
		for (int i = 10; i <= 13; i++) {
			sb.append(",0");
		}
		sb.append(join(m.week));
		for (int v : m.sixMonths) {
			int c = Math.max(0, Math.min(0xffff, v));
			sb.append(',').append(c >> 8).append(',').append(c & 0xff);
		}
		return sb.toString();
	}

	/** 201: 1 = 100, 2 = 0; 202: 15 = 100, 5 = 0; both: 6..14 = 10..90. -1 when invalid. */
	private static int levelFromCode(int type, int code) {
		if (code >= 6 && code <= 14) {
			return (code - 5) * 10;
		}
		if (type == 201) {
			return code == 1 ? 100 : code == 2 ? 0 : -1;
		}
		return code == 15 ? 100 : code == 5 ? 0 : -1;
	}

	/** The code levelFromCode reads, for a level in percent (0, 10..100). */
	private static int codeFromLevel(int type, int level) {
		if (level > 0 && level < 100) {
			return level / 10 + 5;
		}
		return level == 100 ? (type == 201 ? 1 : 15) : (type == 201 ? 2 : 5);
	}

	private static int syncSlot(int type) {
		return type == 199 ? 0 : type == 201 ? 1 : type == 202 ? 2 : 3;
	}

	private static String join(int[] values) {
		StringBuilder sb = new StringBuilder();
		for (int v : values) {
			sb.append(',').append(v);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- zone table

	private int reg(int addr) {
		Integer v = registers.get(addr);
		return v == null ? 0 : v;
	}

	/** Zone ids in list order: positions 1.. up to the first empty one. */
	private List<Integer> zoneIds(boolean loads) {
		List<Integer> ids = new ArrayList<Integer>();
		int base = loads ? LOAD_BASE : HEATING_BASE;
		for (int pos = 1; pos <= 120 && reg(base + pos) != 0; pos++) {
			ids.add(reg(base + pos));
		}
		return ids;
	}

	private int zonePos(boolean loads, int zone) {
		List<Integer> ids = zoneIds(loads);
		int i = ids.indexOf(zone);
		return i < 0 ? -1 : i + 1;
	}

	private static int countAddress(int type, int pos) {
		switch (type) {
		case 199: return HEATING_BASE + pos + 120;
		case 201: return HEATING_BASE + pos + 240;
		case 202: return HEATING_BASE + pos + 360;
		case 200: return LOAD_BASE + pos + 120;
		default: return -1;
		}
	}

	private int count(int type, int zone) {
		int pos = zonePos(type == 200, zone);
		return pos < 0 ? 0 : reg(countAddress(type, pos));
	}

	private boolean exists(int type, int zone, int m) {
		return m >= 1 && m <= count(type, zone);
	}

	private Module module(int type, int zone, int m) {
		String key = type + ":" + zone + ":" + m;
		Module mod = modules.get(key);
		if (mod == null) {
			mod = new Module(type, zone, m);
			modules.put(key, mod);
		}
		return mod;
	}

	private Program program(int type, int zone) {
		String key = type + ":" + zone;
		Program p = programs.get(key);
		if (p == null) {
			p = new Program(type);
			programs.put(key, p);
		}
		return p;
	}

	/** Forgets modules that the zone table no longer holds. */
	private void prune() {
		modules.keySet().removeIf(key -> {
			String[] k = key.split(":");
			return !exists(Integer.parseInt(k[0]), Integer.parseInt(k[1]), Integer.parseInt(k[2]));
		});
	}

	// ---------------------------------------------------------------- seeding

	/** Zone 1: two heaters and a light; zone 2: one heater and a blind; load zone 1: two loads. */
	private void seedDefault() {
		addHeatingZone(1, 2, 1, 0);
		addHeatingZone(2, 1, 0, 1);
		addLoadZone(1, 2);
		// OPS38 [30..33] server address and OPS43 NTP settings, as a configured controller has them
		int[] server = { 203, 0, 113, 10 };
		for (int i = 0; i < 4; i++) {
			registers.put(3877 + i, server[i]);
		}
		int[] ntp = { 123, 37, 187, 211, 173, 40, 3, 37, 59, 254, 140, 40, 3 };
		for (int i = 0; i < ntp.length; i++) {
			registers.put(4416 + i, ntp[i]);
		}
		registers.put(3898, 0); // remote access flag (OPMR3898 / OPMW3898)
		// zone 1 heating program: Monday to Friday 07:00-09:00 at 21 and 18:00-22:30 at 20
		Program p = program(199, 1);
		int[] day = p.days[0].clone();
		int[] b1 = { 21, 7, 0, 9, 0, 20, 18, 0, 22, 30 };
		System.arraycopy(b1, 0, day, 0, b1.length);
		for (int d = 0; d < 5; d++) {
			p.days[d] = day.clone();
		}
	}

	/**
	 * Seeds from a properties file. Keys: firmware, idA, idB, idU, syncId, ntpQuery (true/false),
	 * heating = "id:n199:n201:n202,..." (replaces the heating zones), loads = "id:n200,..."
	 * (replaces the load zones), reg.&lt;address&gt; = value.
	 */
	public synchronized void loadSeed(String file) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		seed(p);
	}

	public synchronized void seed(Properties p) {
		if (p.getProperty("firmware") != null) {
			firmware = p.getProperty("firmware").trim();
		}
		idA = Integer.parseInt(p.getProperty("idA", String.valueOf(idA)).trim());
		idB = Integer.parseInt(p.getProperty("idB", String.valueOf(idB)).trim());
		idU = Integer.parseInt(p.getProperty("idU", String.valueOf(idU)).trim());
		syncId = Integer.parseInt(p.getProperty("syncId", String.valueOf(syncId)).trim());
		ntpQuerySupported = Boolean.parseBoolean(p.getProperty("ntpQuery", String.valueOf(ntpQuerySupported)).trim());
		if (p.getProperty("heating") != null) {
			clearZones(false);
			for (String z : list(p.getProperty("heating"))) {
				int[] v = ints(z, 4);
				addHeatingZone(v[0], v[1], v[2], v[3]);
			}
		}
		if (p.getProperty("loads") != null) {
			clearZones(true);
			for (String z : list(p.getProperty("loads"))) {
				int[] v = ints(z, 2);
				addLoadZone(v[0], v[1]);
			}
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("reg.")) {
				registers.put(Integer.parseInt(key.substring(4).trim()), Integer.parseInt(p.getProperty(key).trim()));
			}
		}
		prune();
	}

	private static List<String> list(String s) {
		List<String> out = new ArrayList<String>();
		for (String part : s.split(",")) {
			if (!part.trim().isEmpty()) {
				out.add(part.trim());
			}
		}
		return out;
	}

	private static int[] ints(String s, int n) {
		String[] f = s.split(":");
		int[] v = new int[n];
		for (int i = 0; i < n && i < f.length; i++) {
			v[i] = Integer.parseInt(f[i].trim());
		}
		return v;
	}

	// ---------------------------------------------------------------- test API: installation

	public synchronized void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public synchronized String getFirmware() {
		return firmware;
	}

	public synchronized boolean isAeroflow() {
		return aeroflow();
	}

	public synchronized void setIds(int idA, int idB, int idU) {
		this.idA = idA;
		this.idB = idB;
		this.idU = idU;
	}

	public synchronized int getIdA() {
		return idA;
	}

	public synchronized int getIdB() {
		return idB;
	}

	public synchronized int getIdU() {
		return idU;
	}

	public synchronized int getSyncId() {
		return syncId;
	}

	public synchronized void setSyncId(int syncId) {
		this.syncId = syncId;
	}

	/** Program sync id of a module type (OPS1 fields 3..6); raised by *P#, *ON and *OFF. */
	public synchronized int getProgramSyncId(int type) {
		return programSyncIds[syncSlot(type)];
	}

	/** When false, OPS43/ answers OPER (older controllers), which leads the app to OPMR4419. */
	public synchronized void setNtpQuerySupported(boolean supported) {
		ntpQuerySupported = supported;
	}

	public synchronized int getRegister(int address) {
		return reg(address);
	}

	public synchronized void setRegister(int address, int value) {
		writeRegisters(address, new int[] { value });
	}

	/** The controller's clock as last set with OPH (the host clock before that). */
	public synchronized LocalDateTime getClock() {
		return clock();
	}

	// ---------------------------------------------------------------- test API: zones and modules

	/** Appends a heating zone (positions in OPS2 order) with its 199/201/202 module counts. */
	public synchronized void addHeatingZone(int id, int n199, int n201, int n202) {
		int pos = zoneIds(false).size() + 1;
		registers.put(HEATING_BASE + pos, id);
		registers.put(countAddress(199, pos), n199);
		registers.put(countAddress(201, pos), n201);
		registers.put(countAddress(202, pos), n202);
	}

	/** Appends a load zone (OPS6 order) with its type 200 module count. */
	public synchronized void addLoadZone(int id, int n200) {
		int pos = zoneIds(true).size() + 1;
		registers.put(LOAD_BASE + pos, id);
		registers.put(countAddress(200, pos), n200);
	}

	public synchronized void clearZones(boolean loads) {
		for (int pos = 1; pos <= 120; pos++) {
			if (loads) {
				registers.remove(LOAD_BASE + pos);
				registers.remove(countAddress(200, pos));
			} else {
				registers.remove(HEATING_BASE + pos);
				registers.remove(countAddress(199, pos));
				registers.remove(countAddress(201, pos));
				registers.remove(countAddress(202, pos));
			}
		}
		prune();
	}

	public synchronized List<Integer> heatingZones() {
		return zoneIds(false);
	}

	public synchronized List<Integer> loadZones() {
		return zoneIds(true);
	}

	public synchronized int moduleCount(int type, int zone) {
		return count(type, zone);
	}

	/** The module's live state (created with defaults), or null when the zone does not hold it. */
	public synchronized Module getModule(int type, int zone, int number) {
		return exists(type, zone, number) ? module(type, zone, number) : null;
	}

	/** The zone's program (created empty and active when first asked for). */
	public synchronized Program getProgram(int type, int zone) {
		return program(type, zone);
	}

	/** What OPZA association ends stored: "type,group,sub,code,info,count,h,m,...". */
	public synchronized List<String> associations() {
		return new ArrayList<String>(associations);
	}

	/** What the next OPZA start reports as found: code (215 with 199 = one slot at 21:00), info, slots. */
	public synchronized void setAssociationPartner(int code, String info, int slots) {
		partnerCode = code;
		partnerInfo = info;
		partnerSlots = slots;
	}

	/** The apps registered for cloning: {sender ip, receiver ip} (null when none). */
	public synchronized String[] cloneParties() {
		return new String[] { cloneSender, cloneReceiver };
	}

	// ---------------------------------------------------------------- test API: traffic and faults

	/** Every command received, in order (terminator bytes trimmed). */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** "command => reply" for every command, in order. */
	public List<String> exchanges() {
		synchronized (exchanges) {
			return new ArrayList<String>(exchanges);
		}
	}

	public void clearReceived() {
		received.clear();
		exchanges.clear();
	}

	/** Makes a module not answer the controller: commands reaching it get ER,<its number>. */
	public synchronized void failModule(int type, int zone, int number) {
		failingModules.add(type + ":" + zone + ":" + number);
	}

	/** R#/D# commands for this zone get no datagram at all (not run, not remembered for OPRR). */
	public synchronized void silenceZone(int type, int zone) {
		silentZones.add(type + ":" + zone);
	}

	/**
	 * Commands starting with prefix are run but their reply datagram is dropped (a lost reply);
	 * OPRR/OPRS then report them.
	 */
	public synchronized void dropRepliesTo(String prefix) {
		silentPrefixes.add(prefix);
	}

	/** Commands starting with prefix are answered only after millis (a slow zone). */
	public synchronized void slowRepliesTo(String prefix, long millis) {
		slowPrefixes.put(prefix, millis);
	}

	/** The whole controller stops answering (nothing is run). */
	public synchronized void setSilent(boolean silent) {
		this.silent = silent;
	}

	/**
	 * The command gets this reply instead of its own (nothing is run), as another firmware or a
	 * garbled device answers it.
	 */
	public synchronized void answer(String command, String reply) {
		answers.put(command, reply);
	}

	public synchronized void clearFaults() {
		silent = false;
		answers.clear();
		silentPrefixes.clear();
		silentZones.clear();
		failingModules.clear();
		slowPrefixes.clear();
	}

	/** A readable dump of the state. */
	public synchronized String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("firmware=").append(firmware).append(" idA=").append(idA).append(" idB=").append(idB)
				.append(" idU=").append(idU).append(" syncId=").append(syncId).append('\n');
		Map<String, Object> zones = new LinkedHashMap<String, Object>();
		for (int id : zoneIds(false)) {
			zones.put("heating " + id, count(199, id) + "x199 " + count(201, id) + "x201 " + count(202, id) + "x202");
		}
		for (int id : zoneIds(true)) {
			zones.put("load " + id, count(200, id) + "x200");
		}
		for (Map.Entry<String, Object> e : zones.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- main

	/** java standin.ControllerStandIn [--host h] [--port p] [--seed file] [--firmware f] */
	public static void main(String[] args) throws Exception {
		Map<String, String> a = StandIns.options(args);
		ControllerStandIn c = start(a.getOrDefault("host", "127.0.0.1"),
				Integer.parseInt(a.getOrDefault("port", String.valueOf(DEFAULT_PORT))), a.get("seed"));
		if (a.containsKey("firmware")) {
			c.setFirmware(a.get("firmware"));
		}
		System.out.println("controller stand-in: UDP " + c.getHost() + ":" + c.getPort());
		System.out.print(c.describe());
		Thread.currentThread().join();
	}
}
