/*
 * Launches a Java child process and wraps it in layers of ProcessWrapper subclasses. The
 * constructor fixes the command once: VM options, then -cp and the class path, then the main class
 * named by each wrapper's MainClassWrapper annotation, then the given command. start() runs the
 * pre-start actions, launches that command through the VM, and wraps the resulting process with
 * each wrapper class through its Process constructor, so the first listed wrapper ends up
 * outermost.
 */
package com.dorviza.webcenter.external;

import com.dorviza.webcenter.external.wrap.MainClassWrapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WrappingJavaProcBuilder implements WrappedProcessBuilder {

	/**
	 * Keeps the order of the wrappers; a wrapper without the annotation adds nothing.
	 */
	public static List<String> extractMainClassWrappers(List<Class<? extends ProcessWrapper>> wrappers) {
		List<String> out = new ArrayList<>();
		for (Class<? extends ProcessWrapper> wrapper : wrappers) {
			Class<?> clazz = extractMainClassWrapper(wrapper);
			if (clazz != null) {
				out.add(clazz.getCanonicalName());
			}
		}
		return out;
	}

	public static Class<?> extractMainClassWrapper(Class<? extends ProcessWrapper> wrapper) {
		MainClassWrapper annot = wrapper.getAnnotation(MainClassWrapper.class);
		if (annot != null) {
			return annot.value();
		}
		return null;
	}

	/**
	 * Needs a public constructor taking exactly a Process. Any failure, including an exception
	 * thrown by that constructor, comes back as IllegalArgumentException.
	 */
	public static <T extends ProcessWrapper> T construct(Class<T> wrapper, Process toWrap) {
		try {
			Constructor<T> constructor = wrapper.getConstructor(Process.class);
			return constructor.newInstance(toWrap);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private final List<Class<? extends ProcessWrapper>> wrappers;
	private final VM vm;
	private final List<String> vmOpts;
	private final List<String> command;
	private final String[] fullJavaCommand;
	private final Logger logger;
	private final List<PreStartAction> preStartActions;

	public WrappingJavaProcBuilder(Logger logger, List<PreStartAction> preStartActions,
			List<Class<? extends ProcessWrapper>> wrappers, VM vm, String classPath, List<String> vmOpts,
			List<String> command) {
		this.vm = vm;
		this.logger = logger;
		// Copies all lists, so later changes by the caller do not alter this builder.
		this.wrappers = new ArrayList<Class<? extends ProcessWrapper>>(wrappers);
		this.vmOpts = new ArrayList<String>(vmOpts);
		this.command = new ArrayList<String>(command);
		this.preStartActions = new ArrayList<>(preStartActions);
		// For vmOpts ["-Xmx256m"], classPath "a.jar", one wrapper annotated with p.Main and
		// command ["arg"], this yields ["-Xmx256m", "-cp", "a.jar", "p.Main", "arg"]; VM.exec then
		// puts the executable in front.
		List<String> fullCommand = new ArrayList<String>();
		fullCommand.addAll(this.vmOpts);
		fullCommand.add("-cp");
		fullCommand.add(classPath);
		fullCommand.addAll(extractMainClassWrappers(this.wrappers));
		fullCommand.addAll(this.command);
		this.fullJavaCommand = fullCommand.toArray(new String[fullCommand.size()]);
	}

	public WrappingJavaProcBuilder(List<PreStartAction> preStartActions,
			List<Class<? extends ProcessWrapper>> wrappers, VM vm, String classPath, List<String> vmOpts,
			String... command) {
		this(Logger.getLogger(WrappingJavaProcBuilder.class.getName()), preStartActions, wrappers, vm, classPath,
				vmOpts, Arrays.asList(command));
	}

	public WrappingJavaProcBuilder(Logger logger, List<PreStartAction> preStartActions,
			List<Class<? extends ProcessWrapper>> wrappers, VM vm, String classPath, List<String> vmOpts,
			String... command) {
		this(logger, preStartActions, wrappers, vm, classPath, vmOpts, Arrays.asList(command));
	}

	/**
	 * Uses the running JVM's java.class.path as the class path.
	 */
	public WrappingJavaProcBuilder(List<PreStartAction> preStartActions,
			List<Class<? extends ProcessWrapper>> wrappers, VM vm, List<String> vmOpts, String... command) {
		this(Logger.getLogger(WrappingJavaProcBuilder.class.getName()), preStartActions, wrappers, vm,
				System.getProperty("java.class.path"), vmOpts, Arrays.asList(command));
	}

	public WrappingJavaProcBuilder(Logger logger, List<PreStartAction> preStartActions,
			List<Class<? extends ProcessWrapper>> wrappers, VM vm, List<String> vmOpts, String... command) {
		this(logger, preStartActions, wrappers, vm, System.getProperty("java.class.path"), vmOpts, Arrays.asList(command));
	}

	@SuppressWarnings("unchecked")
	@Override
	public ProcessWrapper start() throws IOException {
		// Runs in list order on every call. A failing action is logged and does not stop the
		// launch.
		for (PreStartAction action : this.preStartActions) {
			try {
				action.execute(logger);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "issue during prestart actoins", e);
			}
		}

		// An IOException from exec propagates. The raw process is wrapped first in a plain
		// ProcessWrapper, which is itself a Process and can be passed to construct.
		ProcessWrapper out = new ProcessWrapper(this.vm.exec(this.fullJavaCommand));
		// The generic array cannot be created without an unchecked cast, hence the suppression.
		Class<? extends ProcessWrapper>[] wrappers = this.wrappers.toArray(new Class[this.wrappers.size()]);
		// wrap from the last to the first, so the first wrapper ends up outermost
		for (int i = wrappers.length - 1; i >= 0; i--) {
			// For wrappers [A, B] this builds B around the plain wrapper, then A around B.
			out = construct(wrappers[i], out);
		}
		return out;
	}

}
