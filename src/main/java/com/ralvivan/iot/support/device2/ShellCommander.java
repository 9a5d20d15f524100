/*
 * Runs a shell command as a child process and returns its output lines, optionally forwarding each
 * line to an Android Handler as it arrives. Both entry points start the process and give stdout
 * and stderr to two tasks submitted to ExecutorHelper. They wait for both tasks, then destroy and
 * reap the process and return the stdout lines followed by the stderr lines.
 * runDeviceCommandWithHandler picks the launcher by product model, while runShellCommand always
 * uses sh -c. Whether a call logs is decided by a per-thread flag kept in THREAD_DEBUG and is
 * further gated by GatedLog's switch.
 */
package com.ralvivan.iot.support.device2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.ralvivan.iot.support.device.ProductManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class ShellCommander {
	private static final boolean DEBUG = true;
	private static final String TAG = "CommShell";
	/**
	 * Keyed by Thread, so an entry lasts until that same thread calls clearThreadDebug; with no
	 * entry, each method's own default applies.
	 */
	private final static ConcurrentHashMap<Thread, Boolean> THREAD_DEBUG = new ConcurrentHashMap<Thread, Boolean>();

	public final static void setThreadDebug(boolean on) {
		THREAD_DEBUG.put(Thread.currentThread(), on);
	}

	public final static void clearThreadDebug() {
		THREAD_DEBUG.remove(Thread.currentThread());
	}

	/**
	 * 根据机型调用senteragent或者sh执行命令
	 */
	public final static List<String> runDeviceCommand(String aCommand) {
		// With a null handler the readers skip message posting and only collect lines.
		return runDeviceCommandWithHandler(aCommand, null);
	}

	/**
	 * 根据机型调用senteragent或者sh执行命令
	 */
	public final static List<String> runDeviceCommandWithHandler(
			final String aCommand, final Handler handler) {
		// 当前线程未设置时默认输出日志
		final Boolean threadDebug = THREAD_DEBUG.get(Thread.currentThread());
		// Because DEBUG is true, this is the thread's flag, or TRUE when it is unset. GatedLog
		// still drops the output unless its own gate is on.
		final Boolean debug = DEBUG ? (threadDebug == null ? Boolean.TRUE
				: threadDebug) : false;
		if (debug)
			GatedLog.debug(TAG, "postShellComm :", aCommand);
		// Zero when not debugging; the elapsed time is computed only inside the debug log below.
		final long timeStart = debug ? SystemClock.elapsedRealtime() : 0;
		// Shared by both reader tasks and never reset, so every line goes to the same handler.
		final AtomicReference<Handler> handlerRef = new AtomicReference<Handler>(
				handler);

		String[] cmd = null;
		// The listed models run the command through /system/bin/senteragent with a fresh random
		// UUID as its first argument, and the others run it through sh -c. Any other product
		// throws IllegalStateException before any process is started.
		switch (ProductManager.getInstance().getProduct()) {
		case ST917Os51WithSeiralportExpander:
		case ST917Os44WithSeiralportExpander:
		case ST908Os44:
		case ST908Os51:
		case ST917Os51WithoutSeiralportExpander:
		case ST927:
		case ST907V60:
		case ST908V20:
		case S917Os81Qingdao:
		case S917Os81Qingdao_HaixinDevice:
		case S917V3:
		case S917V6Update:
		case S917Os90:
		case S917V9:
			cmd = new String[] { "/system/bin/senteragent",
					UUID.randomUUID().toString(), aCommand };
			break;
		case ST308:
		case ST907:
		case S917V9_GMS:
			cmd = new String[] { "sh", "-c", aCommand };
			break;
		default:
			throw new IllegalStateException();
		}

		final String equalCommand = aCommand;
		// Each of out and err is written by only one reader task. They are read here only after
		// both futures complete, and Future.get orders those writes before the reads.
		final List<String> result = new ArrayList<String>();
		final List<String> out = new ArrayList<String>();
		final List<String> err = new ArrayList<String>();

		Process process = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			final BufferedReader outReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			final BufferedReader errReader = new BufferedReader(
					new InputStreamReader(process.getErrorStream()));
			// Each stream is read by its own task so it can be drained independently, because a
			// child process blocks once an unread pipe fills up.
			final Future<?> outTask = ExecutorHelper.submit(new Runnable() {
				@Override
				public void run() {
					try {
						String line;
						while (null != (line = outReader.readLine())) {
							if (null != line) {
								if (debug)
									GatedLog.verbose(TAG, "postShellComm :",
											equalCommand, ":", line);
								Handler mHandler = handlerRef.get();
								if (mHandler != null) {
									// Lines from stdout and stderr are posted the same way, with
									// what 1 and the text under "Result", so a receiver cannot
									// tell which stream a line came from.
									Message msg = new Message();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putString("Result", line);
									msg.setData(bundle);
									mHandler.sendMessage(msg);
								}
								out.add(line);
							}
						}
					} catch (IOException e) {
						// A read failure ends collection for this stream early; the lines already
						// read stay in out.
						e.printStackTrace();
						if (debug) {
							GatedLog.error(TAG, "postShellComm :",
									equalCommand, ":", e.toString());
						}
					}
				}
			});
			final Future<?> errTask = ExecutorHelper.submit(new Runnable() {
				@Override
				public void run() {
					try {
						String line;
						while (null != (line = errReader.readLine())) {
							if (null != line) {
								if (debug)
									GatedLog.verbose(TAG, "postShellComm :err:",
											equalCommand, ":", line);
								Handler mHandler = handlerRef.get();
								if (mHandler != null) {
									Message msg = new Message();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putString("Result", line);
									msg.setData(bundle);
									mHandler.sendMessage(msg);
								}
								err.add(line);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (debug) {
							GatedLog.error(TAG, "postShellComm :err:",
									equalCommand, ":", e.toString());
						}
					}
				}
			});

			// 被中断时继续等待两个任务结束，结束后恢复中断状态
			boolean interrupted = false;
			// continue restarts at outTask.get, which returns at once if that task already
			// finished. ExecutionException is only printed, so a failed reader still lets the
			// method return the lines collected so far.
			while (true) {
				try {
					outTask.get();
				} catch (InterruptedException e) {
					if (GatedLog.isEnabled())
						e.printStackTrace();
					interrupted = true;
					continue;
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				try {
					errTask.get();
				} catch (InterruptedException e) {
					if (GatedLog.isEnabled())
						e.printStackTrace();
					interrupted = true;
					continue;
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				if (interrupted)
					Thread.currentThread().interrupt();
				break;
			}
		} catch (IOException e) {
			// If exec fails, no readers start and the method returns an empty list; closeProcess
			// ignores the null process.
			e.printStackTrace();
			if (debug) {
				GatedLog.error(TAG, "postShellComm :err:", equalCommand, ":", e);
			}
		} finally {
			closeProcess(process);
		}
		// All stdout lines come before all stderr lines, so their relative timing is lost. The
		// result carries no exit status.
		result.addAll(out);
		result.addAll(err);
		if (debug)
			GatedLog.verbose(TAG,
					"postShellComm :" + equalCommand + " completed:expensed "
							+ (SystemClock.elapsedRealtime() - timeStart)
							+ "ms");
		return result;
	}

	/**
	 * 这个方法是调用shell
	 */
	public final static List<String> runShellCommand(final String aCommand,
			final Handler handler) {
		// 当前线程未设置时默认不输出日志
		final Boolean threadDebug = THREAD_DEBUG.get(Thread.currentThread());
		final Boolean debug = DEBUG ? (threadDebug == null ? Boolean.FALSE
				: threadDebug) : false;
		if (debug)
			GatedLog.debug(TAG, "postShellComm :", aCommand);
		final long timeStart = debug ? SystemClock.elapsedRealtime() : 0;
		final AtomicReference<Handler> handlerRef = new AtomicReference<Handler>(
				handler);
		// Always sh -c, whatever the product, so this path also runs on models that the device
		// switch rejects.
		final String[] cmd = new String[] { "sh", "-c", aCommand };
		final String equalCommand = aCommand;
		final List<String> result = new ArrayList<String>();
		final List<String> out = new ArrayList<String>();
		final List<String> err = new ArrayList<String>();
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			final BufferedReader outReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			final BufferedReader errReader = new BufferedReader(
					new InputStreamReader(process.getErrorStream()));
			final Future<?> outTask = ExecutorHelper.submit(new Runnable() {
				@Override
				public void run() {
					try {
						String line;
						while (null != (line = outReader.readLine())) {
							if (null != line) {
								if (debug)
									GatedLog.verbose(TAG, "postShellComm :",
											equalCommand, ":", line);
								Handler mHandler = handlerRef.get();
								if (mHandler != null) {
									Message msg = new Message();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putString("Result", line);
									msg.setData(bundle);
									mHandler.sendMessage(msg);
								}
								out.add(line);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (debug) {
							GatedLog.error(TAG, "postShellComm :",
									equalCommand, ":", e.toString());
						}
					}
				}
			});
			final Future<?> errTask = ExecutorHelper.submit(new Runnable() {
				@Override
				public void run() {
					try {
						String line;
						while (null != (line = errReader.readLine())) {
							if (null != line) {
								if (debug)
									GatedLog.verbose(TAG, "postShellComm :err:",
											equalCommand, ":", line);
								Handler mHandler = handlerRef.get();
								if (mHandler != null) {
									Message msg = new Message();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putString("Result", line);
									msg.setData(bundle);
									mHandler.sendMessage(msg);
								}
								err.add(line);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (debug) {
							GatedLog.error(TAG, "postShellComm :err:",
									equalCommand, ":", e.toString());
						}
					}
				}
			});
			// 被中断时继续等待两个任务结束，结束后恢复中断状态
			boolean interrupted = false;
			while (true) {
				try {
					outTask.get();
				} catch (InterruptedException e) {
					if (GatedLog.isEnabled())
						e.printStackTrace();
					interrupted = true;
					continue;
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				try {
					errTask.get();
				} catch (InterruptedException e) {
					if (GatedLog.isEnabled())
						e.printStackTrace();
					interrupted = true;
					continue;
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				if (interrupted)
					Thread.currentThread().interrupt();
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (debug) {
				GatedLog.error(TAG, "postShellComm :err:", equalCommand, ":", e);
			}
		} finally {
			closeProcess(process);
		}
		// Same merge order as the device path: stdout first, then stderr.
		result.addAll(out);
		result.addAll(err);
		if (debug)
			GatedLog.verbose(TAG,
					"postShellComm :" + equalCommand + " completed:expensed "
							+ (SystemClock.elapsedRealtime() - timeStart)
							+ "ms");
		return result;
	}

	/** destroy also closes the process's three streams. */
	private static void closeProcess(Process process) {
		if (process == null)
			return;
		// Runs even after a normal exit, because readers reaching end of stream does not reap the
		// child; waitFor then collects it.
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			// Restoring the flag lets the caller see the interrupt, though the process may not yet
			// be reaped.
			Thread.currentThread().interrupt();
		}
	}
}
