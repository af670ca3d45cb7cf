/*
 * Runs the sketch under JUnit by copying the sample set from the project's data/ folder into a
 * fresh data/ folder for each test. It then starts a Croquis through PApplet.runSketch and waits
 * on frameCount or on the sketch's Temps field before checking the sketch's fields. Standard
 * output is copied into one shared buffer, so tests can search the messages the sketch prints.
 * Keys are posted as KeyEvents, file choosers are answered through their showing JDialogs, and the
 * sketch is stopped after each test.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.*;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.swing.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;

// Each test starts the sketch as Processing does, in a folder whose data/ holds the set it needs.
public class Wormhout10Chain9Test {

	// exit() is recorded instead of ending the test run
	public static class Croquis extends Wormhout10Chain9 {
		/**
		 * Written on the sketch's thread and read by the test thread, so it is volatile.
		 */
		volatile int sorties;
		/**
		 * Counting calls instead of quitting keeps the JVM alive, so tests can assert how often
		 * the sketch asked to exit.
		 */
		public void exit() { sorties++; }
	}

	@Rule public TemporaryFolder dossier = new TemporaryFolder();
	/**
	 * Most waits are unbounded polling loops, so a sketch that never reaches the awaited state
	 * fails here instead of hanging.
	 */
	@Rule public Timeout limite = Timeout.seconds(30);
	/**
	 * Shared by every test and written by whichever thread prints, so all access locks on the
	 * buffer itself.
	 */
	static ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * The order matters: the error test copies these one by one and expects error codes 7 to 10 as
	 * each next companion is missing.
	 */
	static final String[] JEU = { "maore.xml", "maore_Pitch.txt", "maore_Intensity.txt", "maore.mp3", "maore256.png" };
	Croquis s;

	@BeforeClass public static void capture() {
		final PrintStream sortie = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			// Each byte goes both to the buffer and to the original stream, so output still shows
			// while tests run.
			public void write(int b) { synchronized (console) { console.write(b); } sortie.write(b); }
		}, true));
	}

	@After public void arrete() throws Exception {
		// noLoop() and the pause let the current frame finish before the sketch and its window are
		// disposed.
		if (s != null) { s.noLoop(); Thread.sleep(300); s.dispose(); s.frame.dispose(); }
	}

	static String console() { synchronized (console) { return console.toString(); } }

	static void videConsole() { synchronized (console) { console.reset(); } }

	// a folder whose data/ holds the font and the given files of the sample set
	File jeu(String nom, String... fichiers) throws IOException {
		// Creates nom/data; the returned parent is the sketch folder, and the font is copied even
		// when no other files are given.
		File data = dossier.newFolder(nom, "data");
		Files.copy(Paths.get("data", "Aller-Light-120.vlw"), data.toPath().resolve("Aller-Light-120.vlw"));
		for (String f : fichiers) Files.copy(Paths.get("data", f), data.toPath().resolve(f));
		return data.getParentFile();
	}

	void lance(File croquis) throws Exception {
		videConsole();
		s = new Croquis();
		// The sketch path tells Processing where data/ is; waiting for three frames lets setup()
		// finish before any check.
		PApplet.runSketch(new String[] { "--sketch-path=" + croquis, "Croquis" }, s);
		while (s.frameCount < 3) Thread.sleep(20);
	}

	void images(int n) throws Exception {
		// Counts from the current frame, so the call waits for n frames drawn after it started.
		int f = s.frameCount;
		while (s.frameCount < f + n) Thread.sleep(10);
	}

	void touche(char c) throws Exception {
		// postEvent only queues the key, and the animation thread handles it later, so two frames
		// are awaited before state is read.
		s.postEvent(new KeyEvent(null, s.millis(), KeyEvent.PRESS, 0, c, 0));
		images(2);
	}

	void attends(float temps) throws Exception {
		while (s.Temps < temps) Thread.sleep(10);
		images(1);
	}

	// answers each file chooser that setup() opened
	void choisit(File fichier) throws Exception {
		// Gives the dialog time to appear; its first content component is taken as the
		// JFileChooser.
		Thread.sleep(500);
		for (Window w : Window.getWindows()) {
			if (!w.isShowing() || !(w instanceof JDialog)) continue;
			JFileChooser c = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
			SwingUtilities.invokeAndWait(() -> {
				// A null file cancels the chooser, and any other file is selected and approved on
				// the event thread.
				if (fichier == null) c.cancelSelection();
				else { c.setSelectedFile(fichier); c.approveSelection(); }
			});
		}
		// Lets the selection callback run before the test goes on.
		Thread.sleep(500);
	}

	// one pass of the smoothing that E does, borders kept
	static float[][] lisse(float[][] a) {
		float[][] b = new float[256][];
		for (int x = 0; x < 256; x++) b[x] = a[x].clone();
		// Reads only from a, so update order does not matter; the centre weighs double, for
		// example centre 6 with neighbours 0 gives 12/6 = 2.
		for (int x = 1; x < 255; x++) for (int y = 1; y < 255; y++) b[x][y] = (a[x][y] * 2 + a[x + 1][y] + a[x - 1][y] + a[x][y + 1] + a[x][y - 1]) / 6;
		return b;
	}

	float[][] carteLissee() {
		PImage carte = s.loadImage("maore256.png");
		float[][] a = new float[256][256];
		// a[x][y] is column x and row y, since pixels run row by row; a brightness of 200 gives
		// 25.
		for (int x = 0; x < 256; x++) for (int y = 0; y < 256; y++) a[x][y] = s.brightness(carte.pixels[x + y * 256]) / 8;
		return lisse(lisse(a));
	}

	// cells of the map's corners, which the worm, starting at the centre, does not reach in these tests
	void coinsCommeLaCarte() {
		float[][] attendu = carteLissee();
		for (int i = 0; i < 6; i++) {
			// Checks six diagonal cells near the top-left and top-right corners within 1e-3.
			assertEquals(attendu[i][i], s.hm[i][i], 1e-3f);
			assertEquals(attendu[250 + i][i], s.hm[250 + i][i], 1e-3f);
		}
	}

	@Test public void demarrageOuvreLeJeuDeData() throws Exception {
		lance(jeu("croquis", JEU));
		assertTrue(s.FichierOuvert);
		assertEquals(5, s.NombreSegment);
		assertEquals("maore", s.Nom);
		coinsCommeLaCarte();
		// The audio must be loaded and already playing.
		assertTrue(s.player.length() > 3000);
		assertTrue(s.player.position() > 0);
		assertEquals(0, s.sorties);
	}

	@Test public void sansXmlLeSelecteurAnnuleSort() throws Exception {
		lance(jeu("croquis"));
		choisit(null);
		// With an empty data/ and the chooser cancelled, the sketch must print error 1 and ask to
		// exit.
		assertTrue(console().contains("1 Pas de fichier XXX.xml ouvert!"));
		assertTrue(s.sorties > 0);
		assertFalse(s.FichierOuvert);
	}

	@Test public void sansXmlLeSelecteurOuvreLeFichierChoisi() throws Exception {
		// The chosen XML sits beside its companions in another sketch folder, while croquis/data
		// is empty, and opening must still succeed.
		File xml = new File(jeu("ailleurs", JEU), "data/maore.xml");
		lance(jeu("croquis"));
		choisit(xml);
		assertTrue(console().contains("Selection:    " + xml.getAbsolutePath()));
		assertTrue(s.FichierOuvert);
		assertEquals("maore", s.Nom);
		assertEquals(5, s.NombreSegment);
		assertEquals(0, s.sorties);
	}

	void erreur(File xml, String numero) {
		videConsole();
		s.sorties = 0;
		// Called directly on the test thread; the pattern requires the code at the start of a
		// line, followed by a space.
		s.fileSelected(xml);
		assertTrue(console(), Pattern.compile("(?m)^" + numero + " ").matcher(console()).find());
		assertEquals(1, s.sorties);
		assertFalse(s.FichierOuvert);
	}

	@Test public void ouvertureSignaleChaqueFichierManquantOuMalFormé() throws Exception {
		lance(jeu("croquis"));
		choisit(null);
		File d = dossier.newFolder("erreurs");
		String xml = new String(Files.readAllBytes(Paths.get("data/maore.xml")), "UTF-8");
		Files.write(d.toPath().resolve("vide.xml"), "<item/>".getBytes());
		Files.write(d.toPath().resolve("autre.xml"), "<item>\n<autre/>\n</item>".getBytes());
		// Drops the first line holding intervals n="5", so the tiers no longer match; the expected
		// code is 6.
		Files.write(d.toPath().resolve("inegal.xml"), xml.replaceFirst("\t*<intervals n=\"5\"[^\n]*\n", "").getBytes("UTF-8"));
		erreur(new File(d, "absent.xml"), "2");
		erreur(new File(d, "vide.xml"), "4");
		erreur(new File(d, "autre.xml"), "5");
		erreur(new File(d, "inegal.xml"), "6");
		// each companion in turn is the first one missing
		for (int i = 0; i < 5; i++) {
			Files.copy(Paths.get("data", JEU[i]), d.toPath().resolve(JEU[i]));
			// After i+1 copies the first missing companion is JEU[i+1], for example i = 0 leaves
			// the pitch file missing and expects code 7.
			if (i < 4) erreur(new File(d, "maore.xml"), "" + (7 + i));
		}
		videConsole();
		s.fileSelected(new File(d, "maore.xml"));
		assertTrue(s.FichierOuvert);
		// The count stays 1 from the last failed open, because a successful open adds no exit.
		assertEquals(1, s.sorties);
	}

	@Test public void sousTitresSuiventLeTemps() throws Exception {
		lance(jeu("croquis", JEU));
		attends(0.2f);
		// the first segment is "_": the next one is shown all the same
		assertEquals("Hello", s.Ruban);
		assertEquals("Bonjour", s.Content2);
		while (!s.Pause) Thread.sleep(20);
		assertEquals(4, s.IndexXML);
		// Both tiers of each segment print in order.
		assertTrue(console().matches("(?s).*Hello\nBonjour\nThe worm digs the map\nLe ver creuse la carte\nGoodbye\nAu revoir\n.*"));
		float fin = s.Temps;
		images(2);
		assertEquals(fin, s.Temps, 0);
		// space after the end: the sketch goes on drawing, time does not jump back
		touche(' ');
		images(3);
		// Pressing space past the end must neither jump time back nor clear Pause.
		assertTrue(s.Temps >= fin && s.Temps < fin + 2);
		assertTrue(s.Pause);
	}

	@Test public void leVerCreuseSelonIntensiteEtPitch() throws Exception {
		File croquis = jeu("croquis", JEU);
		// 2 s of lines for a 3.6 s set: quiet at 160 Hz, then loud and unvoiced
		String pitch = "", intensite = "";
		for (int i = 1; i <= 100; i++) {
			// Time is i times 0.02, so lines cover 0.02 to 2 s; pitch is 160 until 1 s, then
			// undefined.
			pitch += i * 0.02f + "   " + (i <= 50 ? "160" : "--undefined--") + "\n";
			intensite += i * 0.02f + "   " + (i <= 50 ? "30" : "76") + "\n";
		}
		Files.write(croquis.toPath().resolve("data/maore_Pitch.txt"), pitch.getBytes());
		Files.write(croquis.toPath().resolve("data/maore_Intensity.txt"), intensite.getBytes());
		lance(croquis);
		// This peak of the map before any digging is the baseline.
		float depart = max(s.hm);
		attends(0.6f);
		assertEquals(0, s.Intensite, 0);
		assertEquals(3, s.MM, 1e-6f);
		float calme = max(s.hm);
		assertTrue(calme < depart + 3);
		attends(2.8f);
		assertEquals(3, s.Intensite, 1e-6f);
		// At 2.8 s, past the last line and after an undefined stretch, the pitch must still be
		// 160.
		assertEquals(160, s.Pitche, 0);
		assertEquals(3, s.MM, 1e-6f);
		assertTrue(max(s.hm) > calme + 5);
		// past the end of the lines the sketch goes on to the end of the set
		while (!s.Pause) Thread.sleep(20);
	}

	static float max(float[][] hm) {
		// Starting at 0 ignores negative cells and returns 0 when all are negative.
		float m = 0;
		for (float[] ligne : hm) m = Math.max(m, PApplet.max(ligne));
		return m;
	}

	@Test public void rubanSuitLeSegmentEtTChangeDeTier() throws Exception {
		File croquis = jeu("croquis", JEU);
		// the third segment has no text in either tier
		Path xml = croquis.toPath().resolve("data/maore.xml");
		// Blanks the third segment in both tiers by replacing its text with a space.
		Files.write(xml, new String(Files.readAllBytes(xml), "UTF-8").replaceAll(">(The worm digs the map|Le ver creuse la carte)<", "> <").getBytes("UTF-8"));
		lance(croquis);
		attends(0.2f);
		assertEquals(50, s.chain.size());
		assertEquals("Hello", s.Ruban);
		touche('t');
		while (s.IndexXML < 2) Thread.sleep(20);
		images(2);
		assertEquals("", s.Ruban);
		assertEquals(50, s.chain.size());
		while (s.IndexXML < 3) Thread.sleep(20);
		images(1);
		// After t, the last segment shows the French tier.
		assertEquals("Au revoir", s.Ruban);
	}

	@Test public void espaceMetEnPauseEtReprend() throws Exception {
		lance(jeu("croquis", JEU));
		attends(0.5f);
		touche(' ');
		assertTrue(s.Pause);
		float arret = s.Temps;
		images(3);
		assertEquals(arret, s.Temps, 0);
		touche(' ');
		assertFalse(s.Pause);
		// Resuming continues from the paused time instead of restarting.
		assertTrue(s.Temps > arret && s.Temps < arret + 1);
	}

	@Test public void eLisseEtZRecommence() throws Exception {
		lance(jeu("croquis", JEU));
		attends(1f);
		touche(' ');
		// The expected grid is one smoothing pass of the paused map, sampled every 7 by 5 cells.
		float[][] attendu = lisse(s.hm);
		touche('e');
		for (int x = 1; x < 255; x += 7) for (int y = 1; y < 255; y += 5) assertEquals(attendu[x][y], s.hm[x][y], 1e-3f);
		Object lecteur = s.player;
		touche('z');
		assertFalse(s.Pause);
		assertTrue(s.Temps < 1);
		// z must restart with a new player, time near zero and the map reloaded.
		assertNotSame(lecteur, s.player);
		coinsCommeLaCarte();
		attends(0.2f);
		assertEquals("Hello", s.Ruban);
	}

	@Test public void sEnregistreLImage() throws Exception {
		File croquis = jeu("croquis", JEU);
		lance(croquis);
		touche('s');
		images(2);
		// The saved name is the set name, a dash, digits and .png, written in the sketch folder.
		File[] images = croquis.listFiles((d, nom) -> nom.matches("maore-\\d+\\.png"));
		assertEquals(1, images.length);
		assertEquals(1024, s.loadImage(images[0].getAbsolutePath()).width);
	}

	@Test public void touchesDeCouleurEtLumiere() throws Exception {
		lance(jeu("croquis", JEU));
		char[] touches = { 'C', 'L', 'R', 'V', 'B' };
		BooleanSupplier[] etats = { () -> s.WormEnCouleur, () -> s.Lumiere, () -> s.HeigtMapEnCouleurR, () -> s.HeigtMapEnCouleurV, () -> s.HeigtMapEnCouleurB };
		for (int i = 0; i < touches.length; i++) {
			boolean avant = etats[i].getAsBoolean();
			touche(touches[i]);
			// Each upper-case key flips just its own flag.
			assertEquals(!avant, etats[i].getAsBoolean());
		}
	}
}
