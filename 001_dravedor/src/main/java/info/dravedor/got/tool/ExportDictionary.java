/*
 * SWT dialog: createContents lists every table from GOTService, sorted by name, as checkable rows
 * that carry their Element. The user picks a file and presses export. export checks the path and
 * the selection, then write builds the whole CSV in memory and writes it in one call. The dialog
 * closes only on success. getSize and line supply the size column and the CSV quoting.
 */
package info.dravedor.got.tool;

import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.util.GOTMessageDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 导出数据字典：选择表和目标文件，每个字段一行（表名、表标签、字段名、字段标签、类型、长度），
 * 逗号分隔、UTF-8 带 BOM 的文本，表格软件可直接打开。
 */
public class ExportDictionary extends Dialog {

	private static Logger log = Logger.getLogger(ExportDictionary.class);

	protected Shell shell;
	private Table table;
	private Text text_file;

	public ExportDictionary(Shell parent, int style) {
		super(parent, style);
		setText("导出数据字典");
	}

	/**
	 * Blocks until the dialog closes.
	 */
	public void open() {
		// Runs its own event loop on the parent's display and returns once the shell is disposed,
		// either by cancel or by a successful export.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(640, 520);
		shell.setText(getText());
		Rectangle p = getParent().getBounds();
		// Centers the fixed 640x520 shell on the parent: a parent at x 100 that is 1000 wide puts
		// the shell at 100 + (1000 - 640) / 2 = 280.
		shell.setLocation(p.x + (p.width - 640) / 2, p.y + (p.height - 520) / 2);
		// Three columns: the table spans all three, then a row of label, path text and browse
		// button, then an empty label so that export and cancel sit in columns two and three.
		shell.setLayout(new GridLayout(3, false));

		table = new Table(shell, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn column_name = new TableColumn(table, SWT.NONE);
		column_name.setText("表名");
		column_name.setWidth(260);
		TableColumn column_label = new TableColumn(table, SWT.NONE);
		column_label.setText("标签");
		column_label.setWidth(320);
		List<Element> tables = new ArrayList<Element>(ObjectContainer.getInstance(GOTService.class).getEntities(EntityType.Table));
		tables.sort(Comparator.comparing(t -> t.attributeValue("name")));
		for (Element t : tables) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { t.attributeValue("name"), StringUtils.defaultString(GOTHelp.getPPAttValue(t, "Name", "Label")) });
			// The Element is stored on the row so export can read the checked rows without looking
			// tables up again.
			item.setData(t);
		}

		Label label_file = new Label(shell, SWT.NONE);
		label_file.setText("导出文件：");
		text_file = new Text(shell, SWT.BORDER);
		text_file.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button button_browse = new Button(shell, SWT.NONE);
		button_browse.setText("浏览...");
		button_browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
				fileDialog.setFilterExtensions(new String[] { "*.csv", "*.*" });
				fileDialog.setFileName("数据字典.csv");
				// With overwrite on, the save dialog asks before replacing an existing file.
				fileDialog.setOverwrite(true);
				String path = fileDialog.open();
				if (path != null) {
					text_file.setText(path);
				}
			}
		});

		new Label(shell, SWT.NONE);
		Button button_export = new Button(shell, SWT.NONE);
		button_export.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		button_export.setText("导出");
		button_export.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				export();
			}
		});
		Button button_cancel = new Button(shell, SWT.NONE);
		button_cancel.setText("取消");
		button_cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
	}

	private void export() {
		// Checks run in order, path first and then selection; each failure shows an alert and
		// leaves the dialog open for another try.
		String path = text_file.getText().trim();
		if (StringUtils.isBlank(path)) {
			GOTMessageDialog.alert("请选择导出文件");
			return;
		}
		List<Element> tables = new ArrayList<Element>();
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				tables.add((Element) item.getData());
			}
		}
		if (tables.isEmpty()) {
			GOTMessageDialog.alert("请选择要导出的表");
			return;
		}
		File file = new File(path);
		// On an IOException the error is logged and shown and the dialog stays open; the success
		// alert gives the table count and the absolute path.
		try {
			write(file, tables);
		} catch (IOException e) {
			log.error("导出数据字典失败", e);
			GOTMessageDialog.alert("导出失败：" + e.getMessage());
			return;
		}
		GOTMessageDialog.alert("导出成功：" + tables.size() + "张表\n" + file.getAbsolutePath());
		shell.dispose();
	}

	/**
	 * One header line, then a line per TableField of each table in the given order.
	 */
	@SuppressWarnings("unchecked")
	private static void write(File file, List<Element> tables) throws IOException {
		// The BOM lets spreadsheet programs detect UTF-8 so the Chinese headers display correctly.
		// The text is built first and written in one call, which creates or truncates the file.
		StringBuilder sb = new StringBuilder("\uFEFF");
		line(sb, "表名", "表标签", "字段名", "字段标签", "类型", "长度");
		for (Element t : tables) {
			String tableName = t.attributeValue("name");
			String tableLabel = GOTHelp.getPPAttValue(t, "Name", "Label");
			// A table without TableFields/TableField children adds no lines, and missing labels
			// come out as empty cells.
			for (Element field : (List<Element>) t.selectNodes("TableFields/TableField")) {
				line(sb, tableName, tableLabel, field.attributeValue("name"), GOTHelp.getPPAttValue(field, "Name", "Label"),
						field.attributeValue("type"), getSize(field));
			}
		}
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** 字段的 StringSize，没有时取所继承数据类型（Extends）的 */
	private static String getSize(Element field) {
		// The field's own StringSize wins. Only when it is blank and Extends carries a refentityid
		// is that data type fetched and its StringSize used. If no size is found anywhere, null is
		// returned and written as an empty cell.
		String size = GOTHelp.getPPAttValue(field, "Name", "StringSize");
		Element extend = GOTHelp.getPPAttElement(field, "Name", "Extends");
		String dataTypeId = extend == null ? null : extend.attributeValue("refentityid");
		if (StringUtils.isBlank(size) && StringUtils.isNotBlank(dataTypeId)) {
			Element dataType = ObjectContainer.getInstance(GOTService.class).getEntity(dataTypeId);
			if (dataType != null) {
				size = GOTHelp.getPPAttValue(dataType, "Name", "StringSize");
			}
		}
		return size;
	}

	private static void line(StringBuilder sb, String... values) {
		for (int i = 0; i < values.length; i++) {
			String value = values[i] == null ? "" : values[i];
			// A value holding a comma, quote or newline is quoted with inner quotes doubled: a"b,c
			// becomes "a""b,c". A null value becomes an empty cell, and each line ends with CRLF.
			if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
				value = "\"" + value.replace("\"", "\"\"") + "\"";
			}
			sb.append(i == 0 ? "" : ",").append(value);
		}
		sb.append("\r\n");
	}

}
