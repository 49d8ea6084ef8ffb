/*
 * Loads a fixed list of PNG resources into memory when opened and hands them out by their position
 * in that list. open must run before getImage returns anything; close does nothing, so the images
 * stay loaded.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class ImageCache implements Storage {


	/**
	 * Order matters: an image's key is its index here, so inserting or removing a path shifts the
	 * keys of every later image. Entries 22 and 23 name the same file, so both keys get an image
	 * made from it.
	 */
	public final String[] imagePaths =  {
					/*00*/	"/resources/images/PassiveGone13x13_16col_trans.png",
					/*01*/	"/resources/images/PassivePresent113x13_16col_trans.png",
					/*02*/	"/resources/images/PassivePresent213x13_16col_trans.png",
					/*03*/	"/resources/images/PassivePresent13x13_16col_trans.png",
					/*04*/  "/resources/images/MobiluckGone13x13_16col_trans.png",
					/*05*/	"/resources/images/MobiLuckPresent113x13_16col_trans.png",
					/*06*/  "/resources/images/MobiLuckPresent213x13_16col_trans.png",
					/*07*/  "/resources/images/MobiLuckPresent13x13_16col_trans.png",
					/*08*/  "/resources/images/Phone13x13_16col_trans.png",
					/*09*/  "/resources/images/Desktop13x13_16col_trans.png",
					/*10*/  "/resources/images/PDA13x13_16col_trans.png",
					/*11*/  "/resources/images/Gps13x13_16col_trans.png",
					/*12*/  "/resources/images/Headset13x13_16col_trans.png",
					/*13*/  "/resources/images/printer13x13_16col_trans.png",
					/*14*/  "/resources/images/laptop13x13_16col_trans.png",
					/*15*/	"/resources/images/Who13x13_16col_trans.png",
					/*16*/	"/resources/images/Parameters13x13_16col_trans.png",
					/*17*/	"/resources/images/SoundOn13x13_16col_trans.png",
					/*18*/	"/resources/images/Vibrate13x13_16col_trans.png",
					/*19*/	"/resources/images/Visible13x13_16col_trans.png",
					/*20*/	"/resources/images/EnglishFlagB13x13_16col_trans.png",
					/*21*/	"/resources/images/FrenchFlagA13x13_16col_trans.png",
					/*22*/	"/resources/images/ItalianFlagA13x13_16col_trans.png",
					/*23*/	"/resources/images/ItalianFlagA13x13_16col_trans.png",
					/*24*/	"/resources/images/Stats13x13_16col_trans.png",
					/*25*/	"/resources/images/Message13x13_16col_trans.png",

			} ;


	public Hashtable images = new Hashtable();

	/**
	 * Nothing to release; all work happens in open.
	 */
	public final void close() throws IOException, RecordStoreException {
		return;
	}

	public final Image getImage(String id) {
		// Returns null for a key that was never loaded, for example "26" or any id that is not a
		// decimal index.
		return (Image)images.get(id);
	}


	/**
	 * Loads every image, keyed by its index in {@link #imagePaths} as a string.
	 */
	public final void open() throws IOException, RecordStoreException {
		for(int i = 0; i < imagePaths.length; i++ ){
			// Image.createImage throws IOException when a path cannot be read; loading then stops,
			// and the images already put stay in the table.
			images.put( Integer.toString(i), Image.createImage( imagePaths[i] ) );
		}
	}

}
