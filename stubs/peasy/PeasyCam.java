// Stands in for the PeasyCam library, which no registry here serves: a camera that orbits a
// point. Only what the sketch calls: left drag orbits, the wheel moves nearer or farther.
package peasy;

import processing.core.PApplet;
import processing.core.PMatrix3D;
import processing.event.MouseEvent;

public class PeasyCam {
	PApplet p;
	float cx, cy, cz, distance, mini = 0, maxi = Float.MAX_VALUE;
	PMatrix3D rotation = new PMatrix3D();
	int sourisX, sourisY;

	public PeasyCam(PApplet p, double x, double y, double z, double distance) {
		this.p = p;
		cx = (float) x; cy = (float) y; cz = (float) z;
		this.distance = (float) distance;
		p.registerMethod("pre", this);
		p.registerMethod("mouseEvent", this);
	}

	public void setMinimumDistance(double d) { mini = (float) d; }

	public void setMaximumDistance(double d) { maxi = (float) d; }

	public void rotateX(double angle) { rotation.rotateX((float) angle); }

	public void pre() {
		float[] oeil = rotation.mult(new float[] { 0, 0, distance }, null);
		float[] haut = rotation.mult(new float[] { 0, 1, 0 }, null);
		p.camera(cx + oeil[0], cy + oeil[1], cz + oeil[2], cx, cy, cz, haut[0], haut[1], haut[2]);
	}

	public void mouseEvent(MouseEvent e) {
		if (e.getAction() == MouseEvent.WHEEL) {
			distance = PApplet.constrain(distance * (1 + e.getCount() * 0.1f), mini, maxi);
		}
		else if (e.getAction() == MouseEvent.DRAG && e.getButton() == PApplet.LEFT) {
			rotation.rotateY((sourisX - e.getX()) * 0.005f);
			rotation.rotateX((e.getY() - sourisY) * 0.005f);
		}
		sourisX = e.getX();
		sourisY = e.getY();
	}
}
