/*
 * Loads a Praat TextGrid saved as XML, plus pitch and intensity text tables, an mp3 and a
 * 256-pixel PNG that share its base name, then plays the audio and animates a 3D terrain in step
 * with it. setup calls Ouverture directly, or through the file dialog and fileSelected. Ouverture
 * checks each file in turn, builds the height map through generateLandscape and HeightMap, and
 * ends in FinOuverture, which starts playback and sets FichierOuvert. Until then draw only clears
 * the screen. After that, each frame turns elapsed seconds into a table row and an XML interval.
 * Intensity raises the ground where a wandering worm point passes, and pitch widens the smoothing
 * around it. A chain of textured quads shows the current interval's text and follows the mouse.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.io.File;
import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.XML;

//-----------------------------------------------------------
// g?n?ration d'une HeightMap par un fichier PNG
// pliage de la carte
//-----------------------------------------------------------

			/*	Readme
			*	Param?trage par le changement des booleans ou
			*	d'une variable Static si besoin
			*	Les 5 fichiers doivent etre dans le r?pertoire Data
			*	Pour l'enregistrement des images appuyer sur "S"
			*/

//-----------------------------------------------------------

	public class Wormhout10Chain9 extends PApplet {

		//-----------------------------------------------------------
		// Touches et variables 
		//-----------------------------------------------------------

		String NomFichierXML = "maore.xml"	; // utilis?es seulement
		// si le fichier n'est pas selectionn? par la fenetre de s?lection

		boolean Lumiere  = true ; 	// L pour changer
		/**
		 * When true, the ribbon shows the first tier (Traduction) and the bottom text shows the
		 * second; when false they swap.
		 */
		boolean TransTrad = true ; 	// T pour changer
		/**
		 * When true, cells repainted by temGen get a green-only colour instead of grey.
		 */
		Boolean WormEnCouleur = false ; // C pour changer
		boolean Verbose;		// trace detaillee dans la console
		/**
		 * paintLandscape tests R, then V, then B, so R wins when several are on.
		 */
		Boolean HeigtMapEnCouleurR;
		Boolean HeigtMapEnCouleurV;
		Boolean HeigtMapEnCouleurB;
		int CouleurBackground;
		int CouleurTexteRuban;
		int CouleurTexteBas;
		int CouleurWorm ;
		/**
		 * RubanMini and RubanMaxi clamp d, the distance from each link's midpoint to its corners.
		 */
		int RubanMini; 	// Taille minimum du ruban autour du ver
		int RubanMaxi; 	// Taille maximun du ruban autour du ver

		{
			Verbose = false;
			HeigtMapEnCouleurR = false ;
			HeigtMapEnCouleurV = false ; 
			HeigtMapEnCouleurB = false ;
			CouleurBackground = color(0, 0, 0) ;
			CouleurTexteRuban = color(255, 255, 255) ;
			CouleurTexteBas   = color(255, 255, 255) ;
			CouleurWorm    = color(255, 0, 0) ;
			RubanMini = 10 ; 
			RubanMaxi = 80 ;

		}

		//-----------------------------------------------------------
		// Variables Globales
		//-----------------------------------------------------------

		XML[] Traduction, Transcription;
		/**
		 * Number of intervals in the first tier; Ouverture rejects the file when the second tier
		 * has a different count.
		 */
		int NombreSegment; 
		String[] LignesPitch ;	 			// contenu du texte
		String[] LignesIntensity ;	 		// contenu du texte
		/**
		 * After Ouverture this holds the last table row, whose time column FinOuverture uses as
		 * the file length.
		 */
		float [] LignePitch;				// les lignes contiennent 2 reels : le temps et la valeur
		float [] LigneIntensity;			// les lignes contiennent 2 reels : le temps et la valeur
		boolean FichierOuvert;
		Minim minim;
		AudioPlayer player ;
		PeasyCam pcam;
		/**
		 * Heights indexed [x][y] from 0 to 255. hm2 is the scratch copy for the smoothing passes
		 * and the source of the tinted colour modes.
		 */
		float[][] hm = new float[256][256] ;		// HeightMap 256x256
		float[][] hm2= new float[256][256] ;
		/**
		 * 128: offset between worm coordinates, centred on 0, and array indices.
		 */
		int hmlengthdemi = hm.length/2;
		/**
		 * Divides every distance in temGen, so the smoothing disk has a radius of 3*MM cells, for
		 * example 6 cells when MM is 2.
		 */
		float MM = 2 ; 
		PImage Image1 ;
		/**
		 * Seconds since playback began, with paused time taken out; it stays fixed while Pause is
		 * set.
		 */
		float Temps ;					// Temps dans la musique depuis le debut
		/**
		 * TempsPause is the millis() value at playback start plus all paused milliseconds;
		 * TempsDebutPause is when the current pause began.
		 */
		float TempsPause ;
		float TempsDebutPause ;
		PFont FontTexte ;
		PFont FontRuban ;
		boolean Pause ;	
		/**
		 * Starts at -1 so the first advance in draw reaches interval 0.
		 */
		int IndexXML;
		int Segment;	// numero du segment en cours
		/**
		 * Time bounds in seconds of the shown interval; setting xmax to 0 makes the next frame
		 * advance at once.
		 */
		float xmin, xmax ;
		String Content1 = "", Content2 = ""; // contient le texte contenu dans le XML
		
		// parametre de la carte
		float wormTemp;
		/**
		 * Shared loop counters: HeightMap, temGen, paintLandscape and Lissage all overwrite x and
		 * y, so their values mean nothing between calls.
		 */
		int x, y;
		int Alea;
		float Distance;
		float h;
		int MonPixel;
		String Content = "" ;
		String Nom = "" ;
		float Intensite;
		/**
		 * Last valid pitch; a row with NaN leaves the previous value in place.
		 */
		float Pitche = 100;
		/**
		 * Start values chosen so the first pitch read replaces both.
		 */
		float PitcheMini = 1000;
		float PitcheMaxi  = 0;
		/**
		 * Table rows per second of audio, used in draw to pick the row for the current time.
		 */
		float FacteurIntensity,FacteurPitch ;

		public void setup(){

			// P3D is needed for the z coordinates and for PeasyCam.
			size(1024, 768, P3D);
			frame.setBackground(new java.awt.Color(0,0,0));

			// Orbit camera aimed at the screen centre from 600 units away.
			pcam = new PeasyCam(this, width/2,height/2,0, 600);  	// position and present dist from center of the scene
			pcam.setMinimumDistance(50);                                // min dist from the subject
			pcam.setMaximumDistance(1000);                             // max dist from the subject
			pcam.rotateX(-PI/4);
			noStroke();
			frameRate(60);

			Pause = false ;	
			// Chain builds its textures with FontRuban and reversed, so both must be set before
			// the placeholder chain below.
			FontTexte = createFont("Arial" , 12);FontRuban = loadFont("Aller-Light-120.vlw");
			Ruban = "A" ;
			reversed = reverseWords(Ruban);
			chain = new ArrayList();
			// Links are added in index order because Chain(i) reads link i-1 from the list.
			for(int i = 0 ; i < num ; i++) {
				chain.add( new Chain(i) );
			}
			
			{
				File file = new File(dataPath(NomFichierXML));
				if( file.exists() ) {

					// Opens the default file from the data folder; otherwise selectInput calls
					// fileSelected later, from its own callback.
					Ouverture( NomFichierXML ) ;
					// Base name without extension, used in the window title and saved frame names.
					Nom = (split(file.getName(), '.'))[0] ;
				}
				else selectInput("select the XML File (format Praat textGrid):", "fileSelected");
			}


		}



		//-----------------------------------------------------------
		public void draw(){

			background(CouleurBackground);	// change d'image

			if(Lumiere)lights();	// lumiere autour de l'image

			if(!Pause) Temps = (millis()-TempsPause)/1000 ;


			if(FichierOuvert ) {
				// The last interval never advances; once time passes its end, playback is marked
				// paused below.
				if( IndexXML < NombreSegment -1 ) {
					if( Temps > xmax ) {
//----------------------------------------------------------------------------------------------------
						IndexXML++ ;
//----------------------------------------------------------------------------------------------------
						Content  = Traduction[IndexXML].getContent();
						// Both tiers are read at the same index; Ouverture has checked they have
						// equal length.
						Content2 = Transcription[IndexXML].getContent();
						if(Verbose) println();
						if(Verbose)println("IndexXML = " + IndexXML);
						// Null or "_" intervals leave xmin/xmax unchanged, so Temps is still past
						// xmax next frame and the index moves on again, skipping one such interval
						// per frame.
						if (Content == null ) {
						}
						else if( Content.equals("_")) {
						} 

						else if( !Pause ) {
							// While paused the index still moves, but the bounds and text stay as
							// they were.
							Segment = Traduction[IndexXML].getInt("n") ;
							xmin = Traduction[IndexXML].getFloat("xmin") ;
							xmax = Traduction[IndexXML].getFloat("xmax") ;

							Content1 = trim(Content);
							Content2 = trim(Content2);
							println(Content1);
							println(Content2);
							if (TransTrad) Ruban = Content1 ;
							else Ruban = Content2 ;
							reversed = reverseWords(Ruban);
							// The chain is rebuilt because each link draws its character into its
							// texture only once, in the constructor.
							chain = new ArrayList();
							for(int i = 0 ; i < num ; i++) {
								chain.add( new Chain(i) );
							}

						}
					}

				} 
				else if( Temps > xmax ) { Pause=true ; TempsDebutPause = millis(); }

				//-----------------------------------------------------------
				if( Temps*FacteurIntensity< LignesIntensity.length ) {

					// Row index is time times rows per second: with 1000 rows over 10 s the factor
					// is 100, so at 2.5 s row 250 is read. Columns are split on three spaces;
					// column 1 is the value.
					LigneIntensity = parseFloat( split  (LignesIntensity[ parseInt(Temps*FacteurIntensity) ] , "   " )    ) ;	
					Intensite = LigneIntensity[1] ;
					// Conv Db -> hauteur
					Intensite = (Intensite-40.0f)/12.0f;
					Intensite = max(Intensite,0);
				}


				if( Temps*FacteurPitch< LignesPitch.length ) {

					LignePitch = parseFloat( split  (LignesPitch[ parseInt(Temps*FacteurPitch) ] , "   " )    ) ;	
					if (( !Float.isNaN( LignePitch[0] ) ) && ( !Float.isNaN( LignePitch[1] ) ) ) Pitche = LignePitch[1] ;
					// Higher pitch gives a larger MM and a wider smoothing disk; 245 Hz gives 4.
					MM= 2 +	(Pitche-75)/85 ;	// 75  -> 2
										// 160 -> 3
				}


				pushMatrix();
				translate(width/2, height/2);
				// The terrain changes only while playing; it is still drawn when paused.
				if(!Pause) temGen();   			// change the landscape
				paintLandscape();      			// draw the landscape
				textFont( FontTexte, 12 );
				fill(CouleurTexteBas);
				textAlign(CENTER);
				// The text box is placed within the frame left by paintLandscape, whose two scale
				// calls leave a net factor of 0.9.
				translate( -200,0, 30);
				if (TransTrad) text  (Content2, 0, 260, 400, 100);
				else  		   text  (Content1, 0, 260, 400, 100);
				popMatrix();			


				pushMatrix();
				// The ribbon sits at the worm offset, lifted above the ground by the current
				// intensity height.
				translate( Worm.x, Worm.y,Intensite+35);
				if(!Pause) {
					// All links update before any is drawn, because draww reads both its own
					// corners and its predecessor's.
					for(int i = 0 ; i < chain.size() ; i++){             // we update each piece
						(  (Chain)chain.get(i) ).update();
					}
				}

				// Stops before index 0: link 0 is its own predecessor, so it has no quad of its
				// own.
				for(int i = chain.size()-1 ; i > 0 ; i--){             // we draw each piece
					(  (Chain)chain.get(i) ).draww();
				}

				popMatrix() ;

			}


			// parseInt(x*10)/10 truncates to one decimal, for example 12.37 s shows as 12.3.
			frame.setTitle( Nom+"     "+parseInt((Temps)*10) / 10.0f +" sec     "+ parseInt(10.0f*frameRate)/10.0f +" fps" );
		}

		public void keyPressed() {
			if (key == ' ') {
				// Resuming adds the pause length to TempsPause: paused at 5000 ms and resumed at
				// 8000 ms adds 3000, so Temps continues from where it stopped.
				Pause = !Pause ; 
				if (Pause) {
					player.pause();
					TempsDebutPause = (millis());
				}
				else {
					player.play();
					TempsPause = TempsPause + (millis())-TempsDebutPause;
				}
			}
			else if (key == 'e' ||key == 'E' ) Lissage() ;
			else if (key ==  'z' ||key == 'Z' ) {generateLandscape(); Lissage();Lissage();xmax= 0; IndexXML=-1; Pause = false ;TempsPause = (millis());PlayerAudioDebut();}
			else if (key ==  'c' ||key == 'C' ) WormEnCouleur = !WormEnCouleur;
			else if (key ==  's' ||key == 'S' ) { saveFrame( Nom+"-"+frameCount+".png"  ); }
			else if (key ==  'l' ||key == 'L' ) Lumiere= !Lumiere ;
			else if (key ==  't' ||key == 'T' ) TransTrad = !TransTrad ;
			else if (key ==  'r' ||key == 'R' ) HeigtMapEnCouleurR = !HeigtMapEnCouleurR ;
			else if (key ==  'v' ||key == 'V' ) HeigtMapEnCouleurV = !HeigtMapEnCouleurV ;
			else if (key ==  'b' ||key == 'B' ) HeigtMapEnCouleurB = !HeigtMapEnCouleurB ;
		}

		//-----------------------------------------------------------
		public void generateLandscape(){
			// NomFichierCarte is set by Ouverture; loadPixels fills the pixels array that
			// HeightMap and temGen use.
			Image1 = loadImage(NomFichierCarte);
			Image1.loadPixels();
			HeightMap();
		}

		//-----------------------------------------------------------
		//-----------------------------------------------------------

		public void HeightMap(){
			for(x=0;x<hm.length;x++){
				for(y=0;y<hm.length;y++) {

					// Reads the image row-major with width 256; brightness 255 gives height
					// 31.875, and temGen multiplies by 8 to get back to 0..255.
					hm[x][y] = brightness(Image1.pixels[x+y*hm.length])/8  ;


				}
			}

		}


		//-----------------------------------------------------------
		public void temGen(){
			// The worm moves one unit per frame along its heading. The turn rate takes a random
			// nudge and is divided by 1.5, which keeps turning gentle.
			Worm.x += sin(Worm.wormTheta);
			Worm.y += cos(Worm.wormTheta);
			Worm.wormTheta += Worm.wormThetaDelta;
			Worm.wormThetaDelta += random(-0.1f, 0.1f);
			Worm.wormThetaDelta /= 1.5f;

			// Within 10 units of an edge the heading turns a quarter turn, and turns again each
			// frame until the worm is back inside.
			if(Worm.x > hmlengthdemi-10){
				Worm.wormTheta -= PI/2;

			}
			else if(Worm.x < -hmlengthdemi+10){
				Worm.wormTheta -= PI/2;

			}
			else if(Worm.y > hmlengthdemi-10){
				Worm.wormTheta -= PI/2;

			}
			else if(Worm.y < -hmlengthdemi+10){
				Worm.wormTheta -= PI/2;

			}

			// Worm position to array index: worm x = -5 gives column 123.
			x = parseInt( Worm.x + hmlengthdemi );
			y = parseInt( Worm.y+hmlengthdemi );


			// Raises a plus shape of five cells: the centre by 1.5h and its four neighbours by h.
			// With Intensite 2, h is 7.8 and the centre gains 11.7.
			h= Intensite*3.9f;
			hm[x][y] = hm[x][y] + 1.5f*h;
			x--;
			hm[x][y] = hm[x][y] + h;
			x+=2;
			hm[x][y] = hm[x][y] + h;
			x--;
			y--;
			hm[x][y] = hm[x][y] + h;
			y+=2;
			hm[x][y] = hm[x][y] + h;

			// Smooths only cells within 3*MM of the worm. The weights sum to 6 but are divided by
			// 5.9315, so each pass scales the local average up by about 1.16 percent.
			for(x=1;x<hm.length-1;x++){ 
				for(y=1;y<hm.length-1;y++) { 

					Distance = dist ( (x-hmlengthdemi)/MM ,(y-hmlengthdemi)/MM , Worm.x/MM ,Worm.y/MM );
					if ( Distance < 3 ) {
						hm2[x][y] = (hm[x][y]*2 + hm[x+1][y] + hm[x-1][y] +hm[x][y+1] + hm[x][y-1])/5.9315f; 
						// The smoothed height times 8 becomes the pixel colour that paintLandscape
						// uses in its default mode.
						if (WormEnCouleur)      Image1.pixels[x+y*hm.length] =color( 0,hm2[x][y]*8, 0);
						else 					Image1.pixels[x+y*hm.length] =color( hm2[x][y]*8 );
					}

				}
			}		
			// A separate copy pass, so the first pass read only unsmoothed neighbours.
			for(x=1;x<hm.length-1;x++){ 
				for(y=1;y<hm.length-1;y++) { 
					Distance = dist ( (x-hmlengthdemi)/MM ,(y-hmlengthdemi)/MM , Worm.x/MM ,Worm.y/MM );
					if ( Distance < 3 ) {
						hm[x][y] =hm2[x][y] ;
					}

				}
			}		

		}

		//-----------------------------------------------------------
		public void paintLandscape(){
			noStroke();
			scale( 1.8f);
			// Stops five cells short of the end so x+1 and y+1 stay inside the array; a three-cell
			// margin is left on the low side.
			for(x=3;x<hm.length-5;x++){
				beginShape(QUADS);
				for(y=3;y<hm.length-5;y++) {
					if (HeigtMapEnCouleurR) 	fill(hm2[x][y]*8, hm2[x][y]*2, hm2[x][y]*2 ) ;
					else if (HeigtMapEnCouleurV) 	fill( hm2[x][y]*2, hm2[x][y]*8, hm2[x][y]*2 );
					else if (HeigtMapEnCouleurB) 	fill(  hm2[x][y]*2, hm2[x][y]*2, hm2[x][y]*16 );
					else  								fill( Image1.pixels[x+y*hm.length]);
					// Four corners of cell (x,y), centred on the origin, with heights taken from
					// hm.
					vertex(x-hmlengthdemi, y-hmlengthdemi, hm[x][y]);
					vertex(x+1-hmlengthdemi, y-hmlengthdemi, hm[x+1][y]);
					vertex(x+1-hmlengthdemi, y+1-hmlengthdemi, hm[x+1][y+1]);
					vertex(x-hmlengthdemi, y+1-hmlengthdemi, hm[x][y+1]);
				}
				endShape(CLOSE);		
			}
			scale( 0.5f );
		}


		//-----------------------------------------------------------
		public void Lissage(){

			//-----------------------------------------------------------
			for(x=1;x<hm.length-1;x++){ 
				for(y=1;y<hm.length-1;y++) { 
					// The centre is weighted 2 and the four neighbours 1, out of 6, so a flat area
					// stays flat; the border rows and columns are not touched.
					hm2[x][y] = (hm[x][y]*2 + hm[x+1][y] + hm[x-1][y] +hm[x][y+1] + hm[x][y-1])/6; 
				}
			}

			// Copied in a second loop so each average uses only values from before this pass.
			for(x=1;x<hm.length-1;x++){ 
				for(y=1;y<hm.length-1;y++) { 
					hm[x][y] = hm2[x][y] ;
				} 
			}
			//-----------------------------------------------------------

			println("Lissage");
		}

		/**
		 * Worm position relative to the map centre, with its heading and turn rate in radians.
		 */
		class Maker {
			float x;
			float y;
			float wormTheta;
			float wormThetaDelta;
		}

		Maker Worm = new Maker();





		//-----------------------------------------------------------
		// Fin Ouverture
		//-----------------------------------------------------------
		public void FinOuverture() {
			minim = new Minim(this);
			player = minim.loadFile(NomFichierAudio , 1024);
			xmax= 0; IndexXML=-1;
			// Rows divided by the last row's time: 23050 rows ending at 2305 s give 10 rows per
			// second.
			FacteurIntensity = LignesIntensity.length / LigneIntensity[0] ;
			FacteurPitch = LignesPitch.length / LignePitch[0];

			// Two smoothing passes soften the raw image heights before display.
			Lissage();
			Lissage();
			player.play();
			// Temps counts from this moment.
			TempsPause = (millis());
			FichierOuvert = true ;
		}

		public void PlayerAudioDebut() {
			// Closes the current player before reloading, so playback restarts from the beginning.
			player.close();
			player = minim.loadFile(NomFichierAudio , 1024);
			player.play();
			TempsPause = (millis());
		}





		//-----------------------------------------------------------
		//-----------------------------------------------------------
		//-----------------------------------------------------------
		//-----------------------------------------------------------
		//-----------------------------------------------------------
		//-----------------------------------------------------------
		ArrayList chain = new ArrayList();
		String Ruban;
		String plain,reversed;
		/**
		 * Number of links in the ribbon.
		 */
		int num = 50;
		XML xml1 ;
		XML kid1, kid2;
		XML[] kid1Data;
		XML[] kidkid1Data, kidkid1intervals, kidkid1intervalsxmax;
		/**
		 * One link of the ribbon: a quad between its own corners and its predecessor's, textured
		 * with one character.
		 */
		class Chain {
			PVector pos;
			Chain n;
			int id;
			/**
			 * Distance from the midpoint to each corner; link 0 keeps 0, so both its corners fall
			 * on its own position.
			 */
			float d;
			float theta;
			/**
			 * Corner positions already converted to screen coordinates by update.
			 */
			float x1, x2, y1, y2;
			PGraphics mapa;

			Chain(int tID) {
				id = tID;
				if(id == 0) {
					n = this ; 			// Chain n = the current chain
				}
				else n = (Chain)chain.get(id-1);	// Chain n = previous Chain


				// Off-screen 70x120 image holding one character, used as the quad's texture.
				mapa = createGraphics(70,120, JAVA2D);
				mapa.beginDraw();
				mapa.textFont(FontRuban, 110);
				mapa.fill(CouleurTexteRuban);
				mapa.textAlign(CENTER);
				// Link 0 shows the last character, link 1 the one before, and so on, repeating the
				// text along all num links. An empty Ruban leaves the links blank.
				if (reversed.length() > 0) mapa.text(reversed.charAt(reversed.length()-1-id%reversed.length()), mapa.width/2, mapa.height-30);
				mapa.endDraw();

				theta = 0;     
				// Every link starts at the screen centre and gathers behind the mouse over the
				// first frames.
				pos = new PVector(width/2, height/2);

			}

			public void update() {
				if(id == 0) {
					// Link 0 covers about 91 percent of its gap to the mouse each frame.
					pos.x += (mouseX - pos.x)/1.1f;	// cela va bouger
					pos.y += (mouseY - pos.y)/1.1f;

				}
				else {
					// Other links close about a third of the gap to their predecessor, which has
					// already moved this frame.
					pos.x += (n.pos.x - pos.x)/3.1f;
					pos.y += (n.pos.y - pos.y)/3.1f;
					d = dist(pos.x, pos.y, n.pos.x, n.pos.y);

					d=max(d,RubanMini); d=min(d, RubanMaxi ); 

					// Direction towards the predecessor; the corners lie 45 degrees to either side
					// of it.
					theta = atan2(n.pos.y - pos.y, n.pos.x - pos.x);
				}
				pushMatrix();
				// Corners are measured from the midpoint between this link and its predecessor.
				translate((pos.x+n.pos.x)*0.5f, (pos.y+n.pos.y)*0.5f);

				// screenX/screenY apply the current transform, including the worm translation set
				// in draw.
				x1 = screenX( cos(theta+PI/4)*d, sin(theta+PI/4)*d ); 
				y1 = screenY( cos(theta+PI/4)*d, sin(theta+PI/4)*d );
				x2 = screenX( cos(theta-PI/4)*d, sin(theta-PI/4)*d );
				y2 = screenY( cos(theta-PI/4)*d, sin(theta-PI/4)*d );

				popMatrix();
			}

			// draw the chain
			public void draww(){

				beginShape();
				// White at full alpha, so the texture keeps its own colours.
				tint(255, 255f); 
				texture(mapa);
				  // Texture coordinates in image pixels: this link's corners take the left edge
				  // and the predecessor's the right edge.
				  vertex(x2, y2,       0,        0);     
				  vertex(n.x2, n.y2, mapa.width,        0); 
				  vertex(n.x1, n.y1, mapa.width, mapa.height); 
				  vertex(x1, y1,       0, mapa.height);
				endShape(CLOSE);

			}
		}


		//-----------------------------------------------------------

		public String reverseWords(String text){
			// Returns its input unchanged, so reversed equals Ruban.
			return text;
		}

		//-----------------------------------------------------------
		//-----------------------------------------------------------
		// File Open
		//-----------------------------------------------------------
		//-----------------------------------------------------------
		//-----------------------------------------------------------

		String DebutNomFichier = "";
		/**
		 * Placeholder names; Ouverture replaces each with the base name plus its suffix.
		 */
		String NomFichierPitch = "XXX_Pitch.txt";
		String NomFichierIntensity = "XXX_Intensity.txt";
		String NomFichierAudio = "XXX.mp3" ;
		String NomFichierCarte = "XXX.png" ;
		float DureeFichier;


		//-----------------------------------------------------------
		public void fileSelected(File selection) {
			// A cancelled dialog passes null, which ends the sketch.
			if (selection == null) {
				println("1 Pas de fichier XXX.xml ouvert!");
				exit();
			}
			else { Ouverture (selection.getAbsolutePath()   ); Nom = (split(selection.getName(), '.'))[0] ; }

		}

		//-----------------------------------------------------------
		public void Ouverture ( String NomFichier)  {

			// Each step runs only while Erreur is false, so the first failure prints its numbered
			// message, skips the rest and ends in exit().
			boolean Erreur = false;
			File MonFichierXML ;
			boolean FichierExiste;

			String[] Erreur0 ;
			MonFichierXML = new File(dataPath(NomFichier));
			FichierExiste = MonFichierXML.exists();
			if (!FichierExiste  ) {  println("2 Le fichier "+NomFichier + " n'existe pas"); Erreur = true;
			}
			else println("Selection:    " +NomFichier  )  ;

			if (!Erreur) { 
				// Base name is every dot-separated part except the last, rejoined: "talk.v2.xml"
				// gives "talk.v2".
				DebutNomFichier = join( shorten(split(NomFichier,'.')   ),  ".");
				NomFichierXML=  DebutNomFichier + ".xml";
				// loadStrings returns null for a missing file, so it serves as an existence test
				// here and below.
				Erreur0 = loadStrings( NomFichierXML) ;
				if (Erreur0 == null) { println("3 Le fichier "+NomFichierXML + " n'existe pas"); Erreur = true;}
			}

			if (!Erreur) { 

				xml1 = loadXML(NomFichierXML);
				println("Ouverture de: "  +NomFichierXML);
				if(Verbose) println("1-----------------------------------------------------------");
				if (xml1.hasChildren()) { 

					if(Verbose) println("xml1.listChildren() : ");
					if(Verbose) println(xml1.listChildren(  ));

				}
				else { println("4 Le fichier xml n'a pas le bon format"); Erreur = true;}
			}

			//  <item class="TextGrid" version="1.2" id="1">

			if (!Erreur && !(xml1.listChildren())[1].equals("items")) { println("5 Le fichier xml n'a pas le bon format"); Erreur = true;}

			if (!Erreur) {

				// Expects an items element whose first two item children are the two tiers.
				kid1Data = xml1.getChildren("items");

				kidkid1Data = kid1Data[0].getChildren("item");

				if(Verbose) println("kidkid1Data-----------------------------------------------------------");
				if(Verbose) println(kidkid1Data );

				//  <items sizeOfChildren="2">

				if(Verbose) println("-----------------------------------------------------------");
				if(Verbose) println("Length of kidkid1Data = " + kidkid1Data.length  );

				// <item class="IntervalTier" name="Trad" xmin="0" xmax="2304.989457"  size="158">

				if(Verbose) println("kidkid1Data[0].getName() = " + kidkid1Data[0].getName() );

				// <item class="IntervalTier" name="Morfo" xmin="0" xmax="2304.989457" size="158">

				if(Verbose) println("kidkid1Data[1].getName() = " + kidkid1Data[1].getName() );

				//  <intervals n="1" xmin="0" xmax="2.433109" size="" text="_" /> de deux !

				if(Verbose) println("kidkid1Data[0].listAttributes() = " + kidkid1Data[1].getChildren("item") );


				// Tier 0 becomes Traduction and tier 1 Transcription.
				Traduction = kidkid1Data[0].getChildren("intervals");
				NombreSegment = Traduction.length ;

				if(Verbose) println("oooooooooooooooooooooooooooooooooooooooooooooo");
				//   /items
				if(Verbose) println("oooooooooooooooooooooooooooooooooooooooooooooo");


				Transcription = kidkid1Data[1].getChildren("intervals");



				if (NombreSegment != Transcription.length) { println("6 Le fichier xml n'a pas le bon format");
					println("6 il n'y a pas le meme nombre de segment transcrit et traduit");
					Erreur = true;
				}
			}

			//---------Pitch-------------------------------------------------------------
			if (!Erreur) { 
				NomFichierPitch = DebutNomFichier + "_Pitch.txt";
				Erreur0 = loadStrings( NomFichierPitch)             ;
				if (Erreur0 == null) { println("7 Le fichier "+NomFichierPitch + " n'existe pas"); Erreur = true;}
				else {
					// The file is read a second time, this time kept.
					LignesPitch = loadStrings( NomFichierPitch)             ;
					println("Ouverture de: " + NomFichierPitch +"  "+LignesPitch.length+" lignes");
				}
			}

			//---------Intensity-------------------------------------------------------------
			if (!Erreur) {
				NomFichierIntensity = DebutNomFichier + "_Intensity.txt";
				Erreur0 =  loadStrings(NomFichierIntensity);
				if (Erreur0 == null) { println("8 Le fichier "+NomFichierIntensity + " n'existe pas"); Erreur = true;}
				else {
					LignesIntensity  =  loadStrings(NomFichierIntensity);
					println("Ouverture de: " + NomFichierIntensity +"  "+LignesIntensity.length+" lignes");
				}
			}

			//---------Audio-------------------------------------------------------------

			if (!Erreur)  { 
				NomFichierAudio = DebutNomFichier + ".mp3";
				Erreur0 =  loadStrings(NomFichierAudio);
				if (Erreur0 == null) { println("9 Le fichier "+NomFichierAudio + " n'existe pas"); Erreur = true;}
				else println("Ouverture de: " + NomFichierAudio );
			}	

			//---------Image carte-------------------------------------------------------------

			if (!Erreur)  { 
				// The map file name ends in "256.png", matching the 256-cell height map.
				NomFichierCarte = DebutNomFichier + "256.png";
				Erreur0 =  loadStrings(NomFichierCarte);
				if (Erreur0 == null) { println("10    Le fichier "+NomFichierCarte + " n'existe pas"); Erreur = true;}
				else {
					println("Ouverture de: " + NomFichierCarte );
					// Builds hm before FinOuverture smooths it.
					generateLandscape() ;
				}
			}


			if (!Erreur) {

				println("NombreSegment = " + NombreSegment );


				// The time column of the last row gives the file's length in seconds.
				LignePitch = parseFloat( split  (LignesPitch[ LignesPitch.length-1 ] , "   " )    ) ;
				DureeFichier =  LignePitch[0];  

				println("Duree " + NomFichierPitch+" = " +  DureeFichier+" sec" );

				// The loop leaves LignePitch holding the last row, which FinOuverture divides by.
				for (int j =0; j < LignesPitch.length; j++) { 
					LignePitch = parseFloat( split  (LignesPitch[ j ] , "   " )    ) ;

					if (( !Float.isNaN( LignePitch[0] ) ) && ( !Float.isNaN( LignePitch[1] ) ) ) Pitche = LignePitch[1] ;
					if ( Pitche < PitcheMini ) PitcheMini = Pitche;
					if ( Pitche > PitcheMaxi ) PitcheMaxi = Pitche;
				}
				println("Pitch Mini = " + PitcheMini + "   Maxi = " + PitcheMaxi  );

				// Leaves LigneIntensity on the last row for FinOuverture.
				LigneIntensity  = parseFloat( split  (LignesIntensity[ LignesIntensity.length-1 ] , "   " )    ) ;






				DureeFichier =  LigneIntensity[0];  
				if(Verbose)	println("Duree " + NomFichierIntensity+" = " +  DureeFichier+" sec" );



				// Reached only when every file was found and the XML tiers matched.
				FinOuverture();

			}
			else { 
				exit();
			}
		}




		//-----------------------------------------------------------
		public static void main(String args[]) {
			// The sketch class name must come last among PApplet's options; extra arguments come
			// after it and go to the sketch.
			String[] defaultArgs = {"--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "Wormhout10Chain9" };
			if (args != null) {
				PApplet.main(concat(defaultArgs, args));
			} 
			else {
				PApplet.main(defaultArgs);
			}
		}
	}
