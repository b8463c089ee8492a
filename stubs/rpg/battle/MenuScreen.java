/*
 * STAND-IN. The MIDlet's purchase screen belongs to an SMS billing SDK, which is outside code and
 * not available here. This stand-in shows the offer with the pack name it was given and takes no
 * payment: any key answers unpaid (status 2) and hands back through nurturanceMID.resume().
 * A paid status (1 or 3) is set only by a test's own call.
 */
package rpg.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MenuScreen extends Canvas {

	/** 0 while the offer is open, 2 once it is answered unpaid. */
	public int status;

	MIDlet midlet;
	String pack;
	String code;
	byte page;

	public MenuScreen(MIDlet midlet, String pack, String code) {
		this.midlet = midlet;
		this.pack = pack;
		this.code = code;
	}

	public void setPage(byte page) {
		this.page = page;
	}

	public void init() {
		this.status = 0;
		repaint();
	}

	public void close() {
		this.page = 0;
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString(this.pack, getWidth() / 2, 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("未付费", getWidth() / 2, 50, Graphics.TOP | Graphics.HCENTER);
		g.drawString("按任意键返回", getWidth() / 2, 70, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode) {
		if (this.status == 0) {
			this.status = 2;
			((nurturanceMID) this.midlet).resume();
		}
	}
}
