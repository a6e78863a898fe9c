/*
 * Runs code on the SWT UI thread and hands back its result or its exception, finds controls of a
 * given type by walking the widget tree, and answers dialogs from a background thread that keeps
 * polling the visible shells.
 */
package com.st.stm32ide.mpu.debug.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Runs test code on the workbench's UI thread and finds widgets. */
public final class Ui {

	private Ui() {
	}

	/**
	 * Blocks until the UI thread has run the code; a null result is passed through as null.
	 */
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
		// A RuntimeException or an Error is rethrown as it is; a checked exception is wrapped in a
		// RuntimeException.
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
		// A pre-order, depth-first walk that includes parent itself when it matches.
		List<T> found = new ArrayList<>();
		if (type.isInstance(parent))
			found.add(type.cast(parent));
		if (parent instanceof Composite composite)
			for (Control child : composite.getChildren())
				found.addAll(find(child, type));
		return found;
	}

	/**
	 * Waits (up to 60 s) for a dialog showing a text that contains part, presses its button labelled label and
	 * completes with the dialog's texts.
	 */
	public static CompletableFuture<String> answer(String part, String label) {
		CompletableFuture<String> answered = new CompletableFuture<>();
		Thread watcher = new Thread(() -> {
			// 300 tries, 200 ms apart, make about 60 seconds.
			for (int i = 0; i < 300 && !answered.isDone(); i++) {
				run(() -> {
					for (Shell shell : Display.getDefault().getShells()) {
						if (!shell.isVisible())
							continue;
						// The searched text is the shell's title followed by the text of each
						// label, one per line.
						StringBuilder texts = new StringBuilder(shell.getText());
						for (Label text : find(shell, Label.class))
							texts.append('\n').append(text.getText());
						if (!texts.toString().contains(part))
							continue;
						for (Button button : find(shell, Button.class))
							if (button.getText().replace("&", "").equals(label)) {
								// Completed before the click, since pressing the button can close
								// the dialog or start a new modal loop before notifyListeners
								// returns.
								answered.complete(texts.toString());
								button.notifyListeners(SWT.Selection, null);
								return;
							}
					}
				});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
			answered.completeExceptionally(new AssertionError("no dialog showing: " + part));
		});
		// A daemon thread, so a watcher that is still waiting does not keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();
		return answered;
	}
}
