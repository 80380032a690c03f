/*
 * A page whose whole area is one file list; the getter hands that list to callers, and VF_ScanDoc
 * attaches one page per item.
 */
package un.broker.asysad.client;

import java.awt.BorderLayout;

import so.kernel.client.KVisualPage;
import so.swing.filelist.KFileList;

/**
 * The scanned documents of one item.
 */
public class VP_ScanDoc extends KVisualPage {
	private static final long serialVersionUID = 1L;

	private final KFileList scanDocMedia = new KFileList();

	public VP_ScanDoc() {
		setLayout(new BorderLayout());
		add(scanDocMedia, BorderLayout.CENTER);
	}

	public KFileList getScanDocMedia() {
		return scanDocMedia;
	}
}
