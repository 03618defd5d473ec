/*
 * The MIDlet entry point shows a menu canvas on the first start and the game on later starts. It
 * reads settings from a bundled text resource, and on destroy during a running game it saves
 * progress. startGame blocks until the Loader finishes, then shows the Codec canvas and runs it on
 * a new thread; later calls only reshow it. init must run first, because the Loader receives the
 * static instance that init sets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Spore2 extends MIDlet implements GameTables
{

	static Display display;
	static Codec canvas;
	private Thread thread;
	private boolean started;
	public static Spore2 instance;

	public static int state = 0;
	
	private static Loader loader;
	private static  String gameKey;
	public static  String version;
	public static  String build;

	public static  String[] settings = new String[4];

	public static  String vendor;
	public static  String website;
	public static  String contact;
	public static int launchCount = 0;

	protected void startApp()
	{
		// launchCount is static, so only the first startApp in the process shows the menu canvas.
		if(launchCount == 0) {
			MenuCanvas canvasDynamic = new MenuCanvas(this, 0);
			canvasDynamic.startThread();			
			launchCount++;
		} else {
			startGame();
		}
	}



	protected void pauseApp()
	{
		if (canvas != null) {
			canvas.hideNotify();
		}
	}


	protected void destroyApp(boolean isLoading)
	{
		if (canvas != null) {
			// Saving happens only when gameState is above zero. The creature is stored only when
			// partMask has bit 0x100 set.
			if (canvas.gameState > 0) {
				canvas.stopGame();
				canvas.saveLevel(canvas.currentLevel);
				canvas.save.save();
				if(canvas.player  != null) {
					if ((canvas.player.partMask & 0x100) != 0) {
						canvas.save.storeCreature(canvas.player);
					}
				}
			}
			
			canvas.running = false;
			canvas = null;
			thread = null;
		}
	}
	
	private static void loadConfig()
	{
		InputStream inputStream = Spore2.class.getResourceAsStream("/xjoys.txt");
		readLine(inputStream);
		gameKey = valueAfterColon(readLine(inputStream));
		 version = valueAfterColon(readLine(inputStream));
		valueAfterColon(readLine(inputStream));
		 build = valueAfterColon(readLine(inputStream));
		valueAfterColon(readLine(inputStream));
		valueAfterColon(readLine(inputStream));
		valueAfterColon(readLine(inputStream));
		valueAfterColon(readLine(inputStream)).equals("true");
		for (int lang = 0; lang < settings.length ; lang++) {
			settings[lang] = readLine(inputStream);
		}
		 vendor = readLine(inputStream);
		 website = readLine(inputStream);
		contact = readLine(inputStream);
		try {
			inputStream.close();
		} catch (Exception ex) { }
	}

	private static String valueAfterColon(String accept)
	{
		// With no colon, indexOf gives -1 and the whole line comes back; "key:abc" gives "abc".
		int s = accept.indexOf(":");
		return accept.substring(s + 1);
	}

	public static String readLine(InputStream inputStream)
	{
		try {

			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			int b;

			// Reading stops at a line feed or end of stream and drops carriage returns, so CRLF
			// and LF files read alike. The method returns "" for an empty line, null at end of
			// stream with nothing read, and "x" on an I/O error.
			while (true) {
				b  = inputStream.read();
				if (b == -1) break;
				if (b == '\n') break;

				if (b == 13) continue;
				byteOutput.write(b);
			}
			byteOutput.close();
			byte[] byteLineArray = byteOutput.toByteArray();
			if (byteLineArray.length > 0) {
				return decodeUtf(byteLineArray); // decode characters
			} else if (b != -1) {
				return "";
			} else {
				return null;
			}
		}
		catch (Exception ex) { }
		return "x";
	}
	private static String decodeUtf(byte[] byteData) {
		if (byteData == null) return null;
		try {
			int length = byteData.length;
			byte[] buffer = new byte[length + 2];

			// prefix the length so that readUTF can decode the bytes
			buffer[0] = (byte) (length >>> 8);
			buffer[1] = (byte) (length);
			System.arraycopy(byteData, 0, buffer, 2, length);

			ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);
			DataInputStream dataInput = new DataInputStream(byteInput);

			return dataInput.readUTF();
		} catch (Exception ex) {

		}
		return null;
	}
	
	public void init()
	{
		instance = this;
		loadConfig();
		// change game state depending on config file
		if (gameKey.equals("xjoys")) {
			state = 2;
		} else {
			state = 0;
		}
	}
	
	public void startGame()
	{
		if (started) {
			display.setCurrent(canvas);
			canvas.showNotify();
			return;
		}
		canvas = new Codec(this);
		display = Display.getDisplay(this);


		loader = new Loader(instance, canvas);
		// load all resources before the canvas is shown
		while (loader.done == false)
		{
			loader.step();
		}
		started = true;
		display.setCurrent(canvas);
		thread = new Thread(canvas);
		thread.start();	
	}
    public void initApp() {
		init();
    }
	
	public void resumeApp() {
		
		startGame();
    }
}
