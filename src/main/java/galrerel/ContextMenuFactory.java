/*
 * Builds the right-click popup for a clicked ZephyrDesc tree node. Only nodes with the API keyword
 * get a menu, holding a single Generate item that passes the clicked node and the root to
 * view.generate.
 */
package galrerel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import model.ZephyrDesc;
import model.ZephyrKeyword;

public class ContextMenuFactory {
	
	/**
	 * Returns null for every keyword but API, so callers must check before showing the menu.
	 */
	public static JPopupMenu createMenu(final ZephyrDesc clicked, final ZephyrDesc root, final View view) {
		ZephyrKeyword type = clicked.getKeyword();
		JPopupMenu popupMenu = new JPopupMenu();
		
		switch (type) {
		case API:
			generateAPIMenu(popupMenu, clicked, root, view);
			break;
		default:
			return null;
		}
		
		return popupMenu;
	}

	/**
	 * The listener captures clicked and root as they were when the menu was built.
	 */
	private static void generateAPIMenu(JPopupMenu popupMenu, final ZephyrDesc clicked, final ZephyrDesc root, final View view) {
		JMenuItem generate = new JMenuItem("Generate");
		generate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				view.generate(clicked, root);		
			}			
		});
		
		popupMenu.add(generate);
	}

}
