package com.st.stm32ide.mpu.debug.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** Runs test code on the workbench's UI thread and finds widgets. */
public final class Ui {

	private Ui() {
	}

	public static <T> T call(Callable<T> code) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Throwable e) {
				error.set(e);
			}
		});
		if (error.get() instanceof RuntimeException e)
			throw e;
		if (error.get() instanceof Error e)
			throw e;
		if (error.get() != null)
			throw new RuntimeException(error.get());
		return result.get();
	}

	public static void run(Runnable code) {
		call(() -> {
			code.run();
			return null;
		});
	}

	/** The controls of the given type under parent, in creation order. */
	public static <T extends Control> List<T> find(Control parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(parent))
			found.add(type.cast(parent));
		if (parent instanceof Composite composite)
			for (Control child : composite.getChildren())
				found.addAll(find(child, type));
		return found;
	}
}
