/*
 * Starts when the workbench does, and only if the mpu.tests property is non-empty: it then finds
 * every class file ending in Test under /com in this bundle and runs them all through the JUnit
 * Platform launcher. A summary of the failures and the pass/fail counts are collected in memory. A
 * throwable from discovery or execution becomes a stack trace plus "0 passed, 1 failed". The text
 * is written to the named file, and the runtime is then halted.
 */
package com.st.stm32ide.mpu.debug.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.ui.IStartup;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs every *Test class of this fragment inside the started workbench when the system property mpu.tests names
 * a result file, writes the results and the closing line "N passed, N failed" to it, then ends the runtime.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		String result = System.getProperty("mpu.tests", "");
		if (result.isEmpty())
			return;
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		try {
			// The JUnit launcher looks up its engines through the context class loader, so it is
			// pointed at this bundle's loader.
			Thread.currentThread().setContextClassLoader(TestRunner.class.getClassLoader());
			List<DiscoverySelector> selectors = new ArrayList<>();
			Enumeration<URL> entries = FrameworkUtil.getBundle(TestRunner.class).findEntries("/com", "*Test.class", true);
			while (entries != null && entries.hasMoreElements()) {
				// Turns an entry such as "/com/x/FooTest.class" into "com/x/FooTest", then into
				// "com.x.FooTest".
				String name = entries.nextElement().getPath().substring(1).replace(".class", "").replace('/', '.');
				selectors.add(selectClass(TestRunner.class.getClassLoader().loadClass(name)));
			}
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener);
			TestExecutionSummary summary = listener.getSummary();
			// At most 25 stack frames for each failure.
			summary.printFailuresTo(writer, 25);
			writer.println(summary.getTestsSucceededCount() + " passed, " + summary.getTotalFailureCount() + " failed");
		} catch (Throwable e) {
			e.printStackTrace(writer);
			writer.println("0 passed, 1 failed");
		}
		writer.flush();
		try {
			// An error here goes to standard error only, and the run still halts.
			Files.writeString(Path.of(result), out.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// halt skips shutdown hooks and always exits with 0, so the result file is the only record
		// of failures.
		Runtime.getRuntime().halt(0);
	}
}
