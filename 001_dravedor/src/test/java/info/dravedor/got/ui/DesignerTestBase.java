package info.dravedor.got.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.FrameworkEnvironment;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.GOTUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer as the host joins it (a Shell with a FormLayout holding a ConfigComposite), one for
 * all tests as in the view host, each test on its own temp copy of stubs/got; and the ways a user
 * answers its dialogs.
 */
abstract class DesignerTestBase {
	static Display display = Display.getDefault();
	static Shell shell;
	static ConfigComposite view;
	// answers still waiting when a test ends stop
	static int generation;
	@TempDir
	Path home;

	@BeforeEach
	void open() throws IOException {
		try (Stream<Path> files = Files.walk(Paths.get("../stubs/got"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = home.resolve(Paths.get("../stubs/got").relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to);
				}
			}
		}
		System.setProperty(FrameworkEnvironment.HOME_PROPERTY, home.toString());
		if (shell == null || shell.isDisposed()) {
			shell = new Shell(display);
			shell.setLayout(new FormLayout());
			view = new ConfigComposite(shell, SWT.NONE);
			shell.setBounds(0, 0, 1000, 700);
			shell.open();
		}
	}

	@AfterEach
	void close() {
		generation++;
		FormDataSyn.stopGot();
		for (Shell s : display.getShells()) {
			if (s != shell) {
				s.dispose();
			}
		}
		flush();
		view.init();
		GOTUtil.button_label = false;
		GOTUtil.button_pre = true;
		view.button_label.setSelection(false);
		view.button_pre.setSelection(true);
	}

	/** 启动加载 with the account given in the prompt. */
	void load() {
		answer("确定", "tester");
		press(view.button_restart);
		waitUntil(() -> !FormDataSyn.treeUis.isEmpty() && view.button_restart.getEnabled());
	}

	static void press(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Presses the button of the dialog shell that shows it, once open (typing input into its text
	 * first); the returned array receives the dialog's message.
	 */
	static String[] answer(String button, String... input) {
		String[] message = new String[1];
		int started = generation;
		display.timerExec(50, new Runnable() {
			public void run() {
				if (started != generation) {
					return;
				}
				for (Shell s : display.getShells()) {
					for (Control c : s.getChildren()) {
						if (c instanceof Button && button.equals(((Button) c).getText())) {
							for (Control t : s.getChildren()) {
								if (t instanceof Text && input.length > 0) {
									((Text) t).setText(input[0]);
								} else if (t instanceof Label) {
									message[0] = ((Label) t).getText();
								}
							}
							press(c);
							return;
						}
					}
				}
				display.timerExec(50, this);
			}
		});
		return message;
	}

	/** Clicks the rightmost button (Yes) of the native MessageBox once it is open. */
	static void answerMessageBoxYes() {
		display.timerExec(200, new Runnable() {
			public void run() {
				Object box = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				if (!(box instanceof MessageBox)) {
					display.timerExec(100, this);
					return;
				}
				try {
					java.lang.reflect.Field field = MessageBox.class.getDeclaredField("handle");
					field.setAccessible(true);
					long handle = field.getLong(box);
					int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
					GDK.gdk_window_get_origin(GTK3.gtk_widget_get_window(handle), x, y);
					GTK3.gtk_window_get_size(handle, w, h);
					post(SWT.MouseMove, x[0] + w[0] - 15, y[0] + h[0] - 12);
					post(SWT.MouseDown, 0, 0);
					post(SWT.MouseUp, 0, 0);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private static void post(int type, int x, int y) {
		Event event = new Event();
		event.type = type;
		event.x = x;
		event.y = y;
		event.button = 1;
		display.post(event);
	}

	static void flush() {
		while (display.readAndDispatch()) {
			// the events waiting
		}
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** The item of the main tree at that path of texts, e.g. item("Tables", "Customer"). */
	TreeItem item(String... path) {
		TreeItem[] items = view.tree.getItems();
		TreeItem found = null;
		for (String text : path) {
			found = null;
			for (TreeItem i : items) {
				if (text.equals(i.getText())) {
					found = i;
				}
			}
			items = found == null ? new TreeItem[0] : found.getItems();
		}
		return found;
	}

	/** Selects the item as a click does. */
	void select(TreeItem item) {
		item.getParent().setSelection(item);
		Event event = new Event();
		event.item = item;
		item.getParent().notifyListeners(SWT.Selection, event);
	}

	static Shell shell(String text) {
		for (Shell s : display.getShells()) {
			if (text.equals(s.getText())) {
				return s;
			}
		}
		return null;
	}
}
