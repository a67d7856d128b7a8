package com.welvera.domovea.tools.measures.commands;

import com.zalnoren.util.pcommands.AnnotatedCommands;

import org.osgi.framework.BundleContext;

public abstract class AbstractCommands extends AnnotatedCommands {

	public AbstractCommands(BundleContext bc, String groupName, String groupDescription) {
		super(bc, groupName, groupDescription);
	}

	/**
	 * Prints the information about an item.
	 * 
	 * @param level
	 *            the indentation of the information.
	 * @param title
	 *            the title of the information.
	 * @param value
	 *            and its value.
	 */
	public void printLevel(int level, String title, Object value) {
		printIndentation(level);
		print(" ");
		println("%s : %s", title, value);
	}

	/**
	 * A null array throws; an empty one prints only the title line.
	 */
	public void printLevel(int level, String title, String[] value) {
		printIndentation(level);
		print(" ");
		println("%s : ", title);
		for (int i = 0; i < value.length; i++) {
			printLevel(level + 1, value[i]);
		}
	}

	public void printLevel(int level, String title) {
		printIndentation(level);
		print(" ");
		println("%s", title);
	}

	/**
	 * Level 0 prints nothing, level 1 a single dash; deeper levels pad with 3*level-5 spaces, e.g.
	 * level 3 gives 4 spaces then "---".
	 */
	private void printIndentation(int level) {
		if (level > 0) {
			if (level == 1) {
				print("-");
			} else {
				// Deeper levels are shifted right, then marked with one dash per level
				for (int i = 0; i < 3 * level - 5; i++) {
					print(" ");
				}
				for (int i = 0; i < level; i++) {
					print("-");
				}
			}
		}
	}
}
