/*
 * Gathers JVM and operating-system metrics through the java.lang.management beans and Runtime, and
 * returns them as percentage strings, nested maps or JSON text. Memory sizes are divided by
 * 1000000000, so they are decimal gigabytes. cpu_usage_All takes two snapshots from cpuTimeAll,
 * two seconds apart. cpuTimeAll keeps per-thread CPU times in the instance map thread_times, so a
 * thread's time still counts after that thread ends. memory and all_info build their maps and
 * serialise them with JSONObject.
 */
package fr.daltavik.anf.agent;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class info {
	/*
	 * The class that collects the infos from the system
	 * 
	 * */
	public info() {
	};

	/**
	 * this method is to get the memory still available to the JVM as a percentage (in %) of the total physical RAM
	 * 
	 */
	public String getmemory() {
		try {
			OperatingSystemMXBean osb = ManagementFactory.getOperatingSystemMXBean();
			Runtime s_runtime = Runtime.getRuntime();

			// Heap the JVM can still obtain: the room it has not yet reserved up to its maximum,
			// plus the free part of what it already reserved; e.g. max 4 GB, total 1 GB, free 0.5
			// GB gives 3.5 GB.
			Double Available_memory = Double.valueOf((s_runtime.maxMemory() - s_runtime.totalMemory() + s_runtime.freeMemory()));

			long Physical_memory;
			try {
				// The cast succeeds only when the platform bean implements the com.sun.management
				// interface; otherwise the exception makes the method return the message text
				// instead of a number.
				Physical_memory = ((com.sun.management.OperatingSystemMXBean) osb).getTotalPhysicalMemorySize();
			} catch (Exception e) {
				return "Operation is not supported in this framework";
			}
			// For 3.5 GB available and 16 GB of RAM this returns "21.875".
			return Double.toString((Available_memory / Physical_memory) * 100);
		} catch (Exception exp) {

			return "Operation is not supported in this framework";
		}

	}

	/**
	 * this method is to get the memory used by the JVM as a percentage (in %) of its total memory
	 * 
	 */
	public String getmemory_bis() {
		Runtime s_runtime = Runtime.getRuntime();
		Double Used_memory;

		Used_memory = Double.valueOf(s_runtime.totalMemory() - s_runtime.freeMemory());
		// Used share of the heap reserved so far, not of the maximum; e.g. total 1 GB with 0.25 GB
		// free gives "75.0".
		return Double.toString((Used_memory / s_runtime.totalMemory()) * 100);
	}

	String memory() {
		try {
			// Double-brace initialisation creates an anonymous HashMap subclass, which needs its
			// own serialVersionUID; both getters run while the map is built, and any exception
			// makes the method return null.
			HashMap<String, String> s = new HashMap<String, String>() {
				private static final long serialVersionUID = 1L;

				{
					put("jvm", getmemory_bis());
					put("Total", getmemory());
				}
			};
			JSONObject j = new JSONObject(s);

			return j.toString();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * cpu usage of the JVM
	 */
	public String cpu_usage_All() {

		long system_Before, system_After;
		double cpuafter = 0;
		// Each wall-clock reading is taken on the outside of its CPU snapshot, so the elapsed time
		// covers the whole sampling window, about two seconds of sleep.
		system_Before = System.nanoTime();
		double cpubefore = cpuTimeAll();
		try {
			Thread.sleep(2 * 1000);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		cpuafter = cpuTimeAll();
		system_After = System.nanoTime();

		// this is used in order to get the number of cores of the machine

		OperatingSystemMXBean osbean = ManagementFactory.getOperatingSystemMXBean();
		int processorsCount = 0;
		if (osbean != null) {
			processorsCount = osbean.getAvailableProcessors();
		}

		// CPU nanoseconds per wall nanosecond, spread over all cores, as a percentage; e.g. 3e9 ns
		// of CPU in 2e9 ns on 4 cores gives 3/2/4*100 = 37.5.
		double cpu_c = (cpuafter - cpubefore) / (system_After - system_Before) / processorsCount * 100;

		return Double.toString(cpu_c);

	}

	/* last CPU time seen for each thread, kept for the threads that end */
	private HashMap<Long, Long> thread_times = new HashMap<>();

	/**
	 * CPU time collector by thread
	 */
	public double cpuTimeAll() {
		ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		Long cputimer = 0L;
		if (mxBean.isThreadCpuTimeSupported()) {
			try {
				for (Thread thr : threadSet) {

					// getThreadCpuTime returns -1 for a thread that is no longer alive, so
					// Math.max keeps the last real value stored for that id.
					thread_times.put(thr.getId(), Math.max(mxBean.getThreadCpuTime(thr.getId()), thread_times.getOrDefault(thr.getId(), 0L)));

				}
				// The sum also covers ids from earlier calls whose threads have ended, so the
				// total never falls between the two snapshots; the method returns 0 when CPU time
				// is unsupported.
				cputimer = thread_times.values().stream().mapToLong(Long::longValue).sum();
			} catch (UnsupportedOperationException e) {

				System.out.println(e.toString());
			}
		} else {

			System.out.println("Not supported");
		}
		return cputimer;
	}

	public Map<String, HashMap<String, HashMap<String, Double>>> Mem_infos() {

		Map<String, HashMap<String, HashMap<String, Double>>> mem = new HashMap<>();
		HashMap<String, HashMap<String, Double>> mem_heap = new HashMap<>();
		HashMap<String, HashMap<String, Double>> mem_nheap = new HashMap<>();
		HashMap<String, Double> v = new HashMap<>();
		HashMap<String, Double> v1 = new HashMap<>();
		MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = memBean.getHeapMemoryUsage();
		MemoryUsage nonheap = memBean.getNonHeapMemoryUsage();

		for (MemoryPoolMXBean memoryMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
			HashMap<String, Double> tmp = new HashMap<>();

			tmp.put("Init", Double.valueOf(memoryMXBean.getUsage().getInit()) / 1000000000);
			tmp.put("Used", Double.valueOf(memoryMXBean.getUsage().getUsed()) / 1000000000);
			tmp.put("Committed", Double.valueOf(memoryMXBean.getUsage().getCommitted()) / 1000000000);
			// MemoryUsage.getMax gives -1 when no maximum is defined; that -1 is kept as-is rather
			// than scaled.
			tmp.put("Max", (memoryMXBean.getUsage().getMax()) == -1 ? -1 : Double.valueOf(memoryMXBean.getUsage().getMax())/ 1000000000);
			// Pools are split by the description text of MemoryType; a pool whose type matches
			// neither string is left out.
			if (memoryMXBean.getType().toString().equals("Heap memory")) {
				mem_heap.put(memoryMXBean.getName(), tmp);

			} else if (memoryMXBean.getType().toString().equals("Non-heap memory")) {

				mem_nheap.put(memoryMXBean.getName(), tmp);

			}
		}

		v.put("Init", Double.valueOf(heap.getInit()) / 1000000000);
		v.put("Used", Double.valueOf(heap.getUsed()) / 1000000000);
		v.put("Committed", Double.valueOf(heap.getCommitted()) / 1000000000);
		v.put("Max", (heap.getMax())== -1 ? -1 :  Double.valueOf(heap.getMax()) / 1000000000);

		// "Summary" shares its map with the pool names, so a pool with that exact name would be
		// replaced by the totals.
		mem_heap.put("Summary", v);

		v1.put("Init", Double.valueOf(nonheap.getInit()) / 1000000000);
		v1.put("Used", Double.valueOf(nonheap.getUsed()) / 1000000000);
		v1.put("Committed", Double.valueOf(nonheap.getCommitted()) / 1000000000);
		v1.put("Max", (nonheap.getMax()) == -1 ? -1 : Double.valueOf(nonheap.getMax()) / 1000000000);
		mem_nheap.put("Summary", v1);

		mem.put("Heap", mem_heap);
		mem.put("Non_Heap", mem_nheap);

		return mem;

	}

	private Map<?, ?> threads_infos() {
		Map<String, HashMap<String, String>> th = new HashMap<>();
		ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		if (mxBean.isThreadCpuTimeSupported()) {
			try {

				for (Thread thr : threadSet) {
					HashMap<String, String> tmp = new HashMap<>();
					tmp.put("State", thr.getState().toString());
					tmp.put("Name", thr.getName());
					ThreadGroup group = thr.getThreadGroup();
					// A terminated thread has no group, so its "Group Name" value is null.
					tmp.put("Group Name", group == null ? null : group.getName());
					tmp.put("CPU Time", Long.toString(mxBean.getThreadCpuTime(thr.getId())));
					// Keyed by thread id as text; a failure partway through still returns the
					// threads added so far.
					th.put(Long.toString(thr.getId()), tmp);

				}
				return th;
			} catch (UnsupportedOperationException e) {

				System.out.println(e.toString());
			}
		} else {

			System.out.println("Not supported");
		}
		return th;

	}

	private Map<String, HashMap<String, String>> runtime() {
		HashMap<String, String> jvm = new HashMap<>();
		HashMap<String, String> sys = new HashMap<>();
		Map<String, HashMap<String, String>> env_info = new HashMap<>();

		Runtime s_runtime = Runtime.getRuntime();
		// Max memory
		long maxMemory = Runtime.getRuntime().maxMemory();
		jvm.put("Max Memory",
				(maxMemory == Long.MAX_VALUE ? "no limit" : Double.toString((double) maxMemory / 1000000000)));
		jvm.put("Free Memory", Double.toString((double) s_runtime.freeMemory()/ 1000000000));
		jvm.put("Total Memory", Double.toString((double) s_runtime.totalMemory() / 1000000000));
		jvm.put("jvm processor numbre", Integer.toString(s_runtime.availableProcessors()));
		env_info.put("JVM", jvm);

		OperatingSystemMXBean osb = ManagementFactory.getOperatingSystemMXBean();
		sys.put("Archi", osb.getArch());
		sys.put("OS", osb.getName());
		sys.put("OS Version", osb.getVersion());
		sys.put("CPU Cores ", Integer.toString(osb.getAvailableProcessors()));
		// getSystemLoadAverage is negative on platforms where it is not available.
		sys.put("Load", Double.toString(osb.getSystemLoadAverage()));

		try {
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean();

			sys.put("RAM", Double.toString((double) (os.getTotalPhysicalMemorySize()) / 1000000000));
			sys.put("SWAP", Double.toString((double) (os.getTotalSwapSpaceSize()) / 1000000000));
			sys.put("FREE RAM", Double.toString((double) (os.getFreePhysicalMemorySize()) / 1000000000));
			sys.put("FREE SWAP", Double.toString((double) (os.getFreeSwapSpaceSize()) / 1000000000));
			// getSystemCpuLoad lies between 0 and 1, or is negative when unavailable, so this is a
			// percentage.
			sys.put("CPU", Double.toString((os.getSystemCpuLoad() * 100)));
		} catch (Exception c) {
			// Every extended key gets -1 when the cast fails, so the "System" map always carries
			// the same keys.
			sys.put("RAM", Double.toString(-1));
			sys.put("SWAP", Double.toString(-1));
			sys.put("FREE RAM", Double.toString(-1));
			sys.put("FREE SWAP", Double.toString(-1));
			sys.put("CPU", Double.toString(-1));

		}
		env_info.put("System", sys);

		return env_info;

	}

	public String all_info() {
		Map<String, Map<?, ?>> infos = new HashMap<>();
		try {
			// If Mem_infos throws, "Memoire" is left out and the thread and runtime data are still
			// returned.
			infos.put("Memoire", Mem_infos());
		} catch (Exception r) {
		}
		infos.put("Threads ", threads_infos());
		infos.put("runtime", runtime());

		// JSONObject turns the nested maps into nested JSON objects.
		JSONObject j = new JSONObject(infos);

		try {
			return j.toString();

		} catch (Exception e) {
			return null;
		}
	}

	
}
