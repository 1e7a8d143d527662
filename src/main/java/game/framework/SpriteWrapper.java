package game.framework;

import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Siemens Sprite. The layer manager, off-screen buffer and layer count are static and
 * shared by all instances.
 */
public class SpriteWrapper 
{
	/**
	 * Zmienna pomocnicza
	 */
	private int posX;

	/**
	 * Zmienna pomocnicza
	 */
	private int posY;

	/**
	 * Zmienna pomocnicza
	 */
	private int frame;

	/**
	 * Obiekt opakowywany przez klase.
	 */
	private Sprite sprite;

	/**
	 * Menadzer warstw. Zmienna statyczna wspolna dla wszystkich obiektow klasy
	 * SpriteWrapper
	 */
	private static LayerManager layerManager;

	/**
	 * Liczba warstw
	 */
	private static int layerCount = 0;

	/**
	 * Czy biblioteka zostala juz zainicjalizowana?
	 */
	private static boolean initialized = false;

	/**
	 * Obraz wykorzystywany jako bufor
	 */
	private static Image bufferImage;

	/**
	 * Bufor jako ExtendedImage, wyswietlany na ekranie i czyszczony.
	 */
	private static ExtendedImage extendedBuffer;

	/**
	 * Obiekt Graphics wykorzystywany do zapisywania obrazu w buforze
	 */
	private static Graphics bufferGraphics;

	/**
	 * Tworzy obiekt Sprite z podanego obrazu.
	 * 
	 * @param imgSrc
	 *            Obrazek zrodlowy - tasma klatek ulozonych poziomo.
	 * @param img2
	 *            nieuzywany
	 * @param x
	 * @param y
	 * @param frameCount
	 * @throws IllegalArgumentException
	 */
	public SpriteWrapper(Image imgSrc, Image img2, int x, int y, int frameCount) throws IllegalArgumentException 
	{
		// Frames lie side by side. Frame width is strip width divided by frameCount: a 60 px strip
		// with 4 frames gives 15 px frames, and leftover pixels are ignored.
		sprite = new Sprite(imgSrc, imgSrc.getWidth() / frameCount, imgSrc.getHeight());
		setPosition(x, y);
		setFrame(0);
	}

	/**
	 * Tworzy nowy obiekt Sprite na podstawie dostarczonego. Wykorzystywane do
	 * tworzenia kopii obiektu z wybran klatka
	 * 
	 * @param sw
	 * @param x
	 * @param y
	 */
	public SpriteWrapper(SpriteWrapper sw, int x, int y) 
	{
		// The copy starts at frame 0 whatever frame the source shows.
		sprite = new Sprite(sw.sprite);
		setPosition(x, y);
		setFrame(0);
	}

	/**
	 * Umieszcza obiekt we wskazanym miejscu na ekranie
	 * 
	 * @param x
	 * @param y
	 */
	public void setPosition(int x, int y) 
	{
		this.posX = x;
		this.posY = y;
		sprite.setPosition(x, y);
	}

	/**
	 * Ustawia klatke animacji
	 * 
	 * @param frame
	 */
	public void setFrame(int frame) 
	{
		this.frame = frame;
		sprite.setFrame(frame);
	}

	/**
	 * Dodaje warstwe z obiektem
	 * 
	 * @param spr
	 */
	public static final void appendLayer(SpriteWrapper spr) 
	{
		// layerCount must follow every change to layerManager, since insertLayer compares against
		// it to choose between append and insert.
		layerManager.append(spr.sprite);
		layerCount++;
	}

	/**
	 * Zwraca liczbe wstawionych do LayerManagera obiektow
	 * 
	 * @return
	 */
	public static final int getLayerCount() 
	{
		return layerCount;
	}

	/**
	 * Wstawia spr pod indeksem index.
	 * 
	 * @param index
	 *            indeks, pod ktorym wstawiony zostanie dodawany sprite
	 * @param spr
	 *            warstwa do wstawienia
	 * @throws IndexOutOfBoundsException
	 */
	public static final void insertLayer(int index, SpriteWrapper spr) throws IndexOutOfBoundsException 
	{
		if (index == layerCount) 
		{
			layerManager.append(spr.sprite);
		} else
			layerManager.insert(spr.sprite, index);
		layerCount++;
	}

	/**
	 * Usuwa warstwe spr
	 * 
	 * @param spr
	 */
	public static final void removeLayer(SpriteWrapper spr) 
	{
		layerManager.remove(spr.sprite);
		layerCount--;
	}

	/**
	 * Usuwa wszystkie warstwy ze stosu
	 */
	public static final void initLayers() 
	{
		// Drops all earlier layers by replacing the manager. It does not set up the buffer.
		layerManager = new LayerManager();
		layerCount = 0;
	}

	/**
	 * Inicjuje grafike buforowana. Tworzy bufor i menadzera warstw.
	 */
	public static void initBuffer() 
	{
		// Fixed 104 x 80 buffer. This must run before getBufferGraphics, flushBuffer or
		// paintLayers, which throw IllegalStateException otherwise.
		bufferImage = Image.createImage(104, 80);
		extendedBuffer = new ExtendedImage(bufferImage);
		bufferGraphics = bufferImage.getGraphics();
		layerManager = new LayerManager();
		initialized = true;
	}

	/**
	 * Zwraca obiekt Graphics powiazany z obrazem bufora
	 * 
	 * @param curentGraphics
	 * @return
	 */
	public static final Graphics getBufferGraphics(Graphics curentGraphics) 
	{
		checkInitialized();
		return bufferGraphics;
	}

	/**
	 * Wstawia bufor na ekran
	 */
	public static final void flushBuffer() 
	{
		checkInitialized();
		extendedBuffer.blitToScreen(0, 0);
	}

	/**
	 * Rysuje menadzera warstw do bufora
	 * 
	 * @param clipX
	 * @param clipY
	 */
	public static final void paintLayers(int clipX, int clipY) 
	{
		checkInitialized();
		layerManager.paint(bufferGraphics, clipX, clipY);
	}

	public static void clearBuffer(boolean s)
	{
		// true clears to byte 0, false to byte 1.
		extendedBuffer.clear(s ? (byte)0 : (byte)1);
	}

	private static final void checkInitialized() 
	{
		if (!initialized)
			throw new IllegalStateException(
					"przed prac\u0105 z klas\u0105 Sprite musisz zawo\u0142a\u0107 metod\u0119 Sprite.init()");
	}
}
