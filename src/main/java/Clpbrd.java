import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * JNA maps each method to the Win32 clipboard function of the same name in user32.
 */
public interface Clpbrd extends Library
{

	/**
	 * Loaded on first access, searching jna.library.path as set at that moment.
	 */
	public static final Clpbrd INSTANCE = Native.loadLibrary(
			"user32", Clpbrd.class);

	public abstract int OpenClipboard(int hwnd);

	/**
	 * Format 8 is CF_DIB. The result is a handle to the clipboard's DIB, or 0 if there is none.
	 */
	public abstract int GetClipboardData(int format);

	/**
	 * Frees the clipboard for other applications. The DIB handle is no longer valid afterwards.
	 */
	public abstract int CloseClipboard();
}
