// Stand-in for the host client: enters the focused field's text into its data field.
package so.kernel.client.elf;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

public final class ElfSystem {
	private ElfSystem() {
	}

	public static void saveFocusedFieldInData() {
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (owner instanceof ElfField) {
			((ElfField) owner).commit();
		}
	}
}
