/*
 * Provides the window for upgrading the layer chain. Analysis runs on a background thread: it
 * builds the current, upgrade and original models, runs EntityAnalysis per type, collects result
 * elements through a ProgressMonitor and hands them to the UI thread for a checkable tree. Apply
 * runs on the UI thread: it copies the checked Items per entity, runs EntityModify per entity type
 * against the same three models, then deletes removed entity files and writes every entity whose
 * XML changed. Apply relies on the models kept from the last analysis, so the tree is cleared
 * afterwards and a new analysis is needed before applying again.
 */
package dravedor.gdt.designer.ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.analysis.EntityAnalysis;
import dravedor.gdt.designer.service.modify.EntityModify;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.node.GOTEntity;

/**
 * 层链升级：分析升级层与当前环境的差异，应用选中的修改项并写回当前环境的层目录
 */
public class AnalysisResultPage {

	private static final Logger log = Logger.getLogger(AnalysisResultPage.class);

	/**
	 * One window per application: show reactivates the open shell instead of making a second one.
	 */
	private static AnalysisResultPage instance;

	/**
	 * Set by analysis and later used by apply and getEntityFile, so apply is only enabled after an
	 * analysis has filled them.
	 */
	private GOTModel sourceGOT;
	private GOTModel targetGOT;
	private GOTModel originalGOT;

	private Shell shell;
	private Text upgradeText;
	private Text originalText;
	private Tree tree;
	private ProgressBar progressBar;
	private Label messageLabel;
	private Button analysisButton;
	private Button applyButton;

	public static AnalysisResultPage getInstance() {
		if (instance == null) {
			instance = new AnalysisResultPage();
		}
		return instance;
	}

	public void show() {
		if (shell != null && !shell.isDisposed()) {
			shell.setActive();
			return;
		}
		shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
		shell.setText("层链升级");
		shell.setLayout(new GridLayout(3, false));
		upgradeText = createFolderField("升级层目录：");
		originalText = createFolderField("原始层目录：");

		// The CHECK style gives each row a checkbox; the first column holds entity names or modify
		// types, the others level and description.
		tree = new Tree(shell, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		String[] titles = { "实体/修改类型", "级别", "描述" };
		int[] widths = { 260, 70, 560 };
		for (int i = 0; i < titles.length; i++) {
			TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		tree.addListener(SWT.Selection, e -> {
			// Only checkbox clicks are handled; plain row selection is ignored.
			if (e.detail == SWT.CHECK)
				checked((TreeItem) e.item);
		});

		progressBar = new ProgressBar(shell, SWT.HORIZONTAL);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		Composite bottom = new Composite(shell, SWT.NONE);
		bottom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		bottom.setLayout(new GridLayout(3, false));
		messageLabel = new Label(bottom, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		analysisButton = new Button(bottom, SWT.PUSH);
		analysisButton.setText("分析");
		analysisButton.addListener(SWT.Selection, e -> startAnalysis());
		applyButton = new Button(bottom, SWT.PUSH);
		applyButton.setText("应用");
		// Stays disabled until an analysis produces at least one entity result.
		applyButton.setEnabled(false);
		applyButton.addListener(SWT.Selection, e -> applySelected());

		shell.setSize(960, 620);
		shell.open();
	}

	private Text createFolderField(String label) {
		new Label(shell, SWT.NONE).setText(label);
		Text text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button button = new Button(shell, SWT.PUSH);
		button.setText("选择...");
		button.addListener(SWT.Selection, e -> {
			DirectoryDialog dialog = new DirectoryDialog(shell);
			dialog.setFilterPath(text.getText());
			String path = dialog.open();
			if (path != null)
				text.setText(path);
		});
		return text;
	}

	/**
	 * 在后台线程建模型并分析，结果回到界面线程列出
	 */
	private void startAnalysis() {
		String upgradePath = upgradeText.getText().trim();
		String originalPath = originalText.getText().trim();
		if (StringUtils.isBlank(upgradePath) || StringUtils.isBlank(originalPath)) {
			message(SWT.ICON_WARNING, "请选择升级层目录和原始层目录");
			return;
		}
		tree.removeAll();
		progressBar.setSelection(0);
		analysisButton.setEnabled(false);
		applyButton.setEnabled(false);
		Display display = shell.getDisplay();
		// Written by the worker thread through reportResult and read on the UI thread only after
		// analysis returns.
		List<Element> results = new ArrayList<>();
		ProgressMonitor monitor = new ProgressMonitor() {
			int done = 0;
			int total = 0;

			@Override
			public void worked(int work, String message) {
				//总数为两个模型的实体数（正向分析升级层实体，反向分析当前环境实体），反向分析跳过的实体不报进度，分析完成时置满
				if (total == 0) {
					for (EntityType entityType : EntityType.values())
						total += sourceGOT.getEntitys(entityType).size() + targetGOT.getEntitys(entityType).size();
				}
				done += work;
				int selection = done;
				int maximum = total;
				// The values are copied into locals so the UI runnable shows this report's
				// numbers; it skips the update if the window was closed meanwhile.
				display.asyncExec(() -> {
					if (!shell.isDisposed()) {
						progressBar.setMaximum(maximum);
						progressBar.setSelection(selection);
						messageLabel.setText(message);
					}
				});
			}

			@Override
			public void reportResult(Element result) {
				results.add(result);
			}
		};
		new Thread(() -> {
			String error = null;
			try {
				analysis(new File(upgradePath), new File(originalPath), monitor);
			} catch (RuntimeException e) {
				log.error("层链升级分析错误", e);
				error = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			String failure = error;
			// Runs after analysis has finished, so the results list is complete when shown.
			display.asyncExec(() -> {
				if (shell.isDisposed())
					return;
				analysisButton.setEnabled(true);
				if (failure != null) {
					messageLabel.setText("");
					message(SWT.ICON_ERROR, "分析失败：" + failure);
				} else {
					showResults(results);
				}
			});
		}, "层链升级分析").start();
	}

	/**
	 * 建立当前环境、升级层、原始层三个模型，逐类型分析，结果交给monitor
	 */
	void analysis(File upgradeDir, File originalDir, ProgressMonitor monitor) {
		// The current model is always read from the layers directory under the framework's home,
		// whatever directories were chosen.
		sourceGOT = new GOTModel(new File(FrameworkEnvironment.getDravedorDir(), "layers"));
		targetGOT = new GOTModel(upgradeDir);
		originalGOT = new GOTModel(originalDir);
		for (EntityType entityType : EntityType.values()) {
			new EntityAnalysis(entityType, sourceGOT, targetGOT, originalGOT).analysis(monitor);
		}
	}

	private void showResults(List<Element> results) {
		for (Element entityResult : results) {
			TreeItem entityItem = new TreeItem(tree, SWT.NONE);
			// The entity row shows type and name, e.g. Form【Order】, with the id in the description
			// column.
			entityItem.setText(new String[] { String.format("%s【%s】", entityResult.getName(), entityResult.attributeValue("name")), "",
					entityResult.attributeValue("id") });
			entityItem.setData(entityResult);
			List<Element> items = entityResult.elements("Item");
			for (Element modifyItem : items) {
				TreeItem treeItem = new TreeItem(entityItem, SWT.NONE);
				treeItem.setText(new String[] { modifyItem.attributeValue("modifyType"), modifyItem.attributeValue("modifyLevel"),
						modifyItem.attributeValue("description") });
				treeItem.setData(modifyItem);
				// An item's initial check comes from its select attribute set by the analysis.
				treeItem.setChecked(Boolean.parseBoolean(modifyItem.attributeValue("select")));
				if (!selectable(treeItem)) {
					treeItem.setGrayed(true);
					treeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				}
				// An entity row is checked when at least one of its items is.
				entityItem.setChecked(entityItem.getChecked() || treeItem.getChecked());
			}
			entityItem.setExpanded(true);
		}
		// Set full at the end, since entities skipped in reverse analysis never report progress.
		progressBar.setSelection(progressBar.getMaximum());
		messageLabel.setText(String.format("分析完成，%d个实体有修改项", results.size()));
		applyButton.setEnabled(!results.isEmpty());
	}

	private boolean selectable(TreeItem treeItem) {
		// Only Cannot items are unselectable; Must and Notify can be toggled.
		return !ModifyLevel.Cannot.name().equals(((Element) treeItem.getData()).attributeValue("modifyLevel"));
	}

	/**
	 * 实体行勾选其全部可选项，无法升级的项不能勾选
	 */
	private void checked(TreeItem treeItem) {
		// Checking an entity row copies its state to every selectable child.
		if (treeItem.getParentItem() == null) {
			for (TreeItem child : treeItem.getItems()) {
				if (selectable(child))
					child.setChecked(treeItem.getChecked());
			}
		} else if (!selectable(treeItem)) {
			// Undoes a check placed on an item that cannot be upgraded.
			treeItem.setChecked(false);
		}
	}

	private void applySelected() {
		List<Element> entityResults = new ArrayList<>();
		for (TreeItem entityItem : tree.getItems()) {
			Element entityResult = (Element) entityItem.getData();
			// A fresh element with the entity's type, id and name holds copies of only the checked
			// items; entities with none are left out.
			Element selected = DocumentHelper.createElement(entityResult.getName());
			selected.addAttribute("id", entityResult.attributeValue("id"));
			selected.addAttribute("name", entityResult.attributeValue("name"));
			for (TreeItem treeItem : entityItem.getItems()) {
				if (treeItem.getChecked())
					selected.add(((Element) treeItem.getData()).createCopy());
			}
			if (!selected.elements().isEmpty())
				entityResults.add(selected);
		}
		if (entityResults.isEmpty()) {
			message(SWT.ICON_WARNING, "没有选中的修改项");
			return;
		}
		ProgressMonitor monitor = new ProgressMonitor() {
			@Override
			public void worked(int work, String message) {
				log.info(message);
			}

			@Override
			public void reportResult(Element result) {
			}
		};
		String[] failure = new String[1];
		// Apply runs on the UI thread with a busy cursor, so the window does not respond until it
		// returns.
		BusyIndicator.showWhile(shell.getDisplay(), () -> {
			try {
				apply(entityResults, monitor);
			} catch (IOException | RuntimeException e) {
				log.error("层链升级修改错误", e);
				failure[0] = e.getMessage() != null ? e.getMessage() : e.toString();
			}
		});
		applyButton.setEnabled(false);
		// Cleared whether or not apply failed, because the models have already been changed.
		tree.removeAll();
		if (failure[0] != null) {
			message(SWT.ICON_ERROR, "升级失败，未写入文件：" + failure[0]);
		} else {
			messageLabel.setText("升级完成");
			message(SWT.ICON_INFORMATION, "升级完成，已写入" + sourceGOT.getLayersRootDir().getAbsolutePath());
		}
	}

	/**
	 * 逐类型应用选中的修改项（元素名为实体类型，子元素为选中的Item），全部成功后把修改、新增的实体写入当前环境的层目录，删除的实体文件删除
	 */
	void apply(List<Element> entityResults, ProgressMonitor monitor) throws IOException {
		// Snapshots of every current entity's name and XML, keyed by type name plus id (e.g. Form
		// + a.b.C gives Forma.b.C), are taken before modifying, so renames and changed content can
		// be detected afterwards.
		Map<String, String> names = new HashMap<>();
		Map<String, String> xmls = new HashMap<>();
		for (EntityType entityType : EntityType.values()) {
			for (GOTEntity entity : sourceGOT.getEntitys(entityType).values()) {
				names.put(entityType.name() + entity.getId(), entity.getName());
				xmls.put(entityType.name() + entity.getId(), entity.asXML());
			}
		}
		for (EntityType entityType : EntityType.values()) {
			Element entitysModify = DocumentHelper.createElement("Modify");
			for (Element entityResult : entityResults) {
				// Each EntityModify gets only the results whose element name is its type.
				if (entityType.name().equals(entityResult.getName()))
					entitysModify.add(entityResult.createCopy());
			}
			if (!entitysModify.elements().isEmpty())
				new EntityModify(entityType, sourceGOT, targetGOT, originalGOT).modify(entitysModify, monitor);
		}
		for (GOTEntity entity : sourceGOT.getRemoveEntitys()) {
			// A removed entity's file is deleted from every layer definition that resolves one,
			// and from its modified-layer location.
			for (LayerDefination layerDefination : sourceGOT.getLayerDefinations()) {
				File file = layerDefination.getEntityFile(entity.getEntityType(), entity.getName());
				if (file != null)
					Files.deleteIfExists(file.toPath());
			}
			Files.deleteIfExists(getEntityFile(entity, entity.getName()).toPath());
		}
		for (EntityType entityType : EntityType.values()) {
			for (GOTEntity entity : sourceGOT.getEntitys(entityType).values()) {
				String key = entityType.name() + entity.getId();
				String xml = entity.asXML();
				// Entities whose XML is unchanged are not rewritten.
				if (xml.equals(xmls.get(key)))
					continue;
				// After a rename, the file under the old name is deleted so only the new name
				// remains; entities not in the snapshot are new and have no old file.
				if (names.containsKey(key) && !names.get(key).equals(entity.getName()))
					Files.deleteIfExists(getEntityFile(entity, names.get(key)).toPath());
				File file = getEntityFile(entity, entity.getName());
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
			}
		}
	}

	/**
	 * 实体在其修改层（方案、插件、扩展或层的目录）中的文件
	 */
	private File getEntityFile(GOTEntity entity, String name) {
		String layer = entity.getModifiedLayer();
		// The namespace is the id up to its last dot, e.g. a.b.C gives a.b; an id without a dot
		// gives an empty namespace.
		String namespace = entity.getId().substring(0, Math.max(0, entity.getId().lastIndexOf('.')));
		File dir;
		// The app, plg and ext layers resolve to solution, plugin and extension directories for
		// the namespace; any other layer name resolves to that layer's directory.
		if ("app".equals(layer)) {
			dir = sourceGOT.getSolutionDefinition(namespace).getSolutionDir();
		} else if ("plg".equals(layer)) {
			dir = sourceGOT.getSolutionPluginDefinition(namespace).getPluginDir();
		} else if ("ext".equals(layer)) {
			dir = sourceGOT.getSolutionExtensionDefinition(namespace).getExtensionDir();
		} else {
			dir = sourceGOT.getLayerDefination(layer).getLayerDir();
		}
		// Example: a Form named Order lands at <dir>/Form/Order.xml.
		return new File(dir, entity.getEntityType().name() + "/" + name + ".xml");
	}

	private void message(int icon, String text) {
		MessageBox box = new MessageBox(shell, icon | SWT.OK);
		box.setText("层链升级");
		box.setMessage(text);
		box.open();
	}
}
