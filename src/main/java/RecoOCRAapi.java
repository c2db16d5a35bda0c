/*
 * Binds the native recoocra library through JNA so Java can call its OCRA routines; a session from
 * OCRA_Init feeds OCRA_Read, then per-line result queries, then OCRA_Done. Each call returns an
 * int status, zero meaning success.
 */
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

public interface RecoOCRAapi extends Library
{

	public static final RecoOCRAapi INSTANCE = Native.loadLibrary(
			"recoocra", RecoOCRAapi.class);

	/**
	 * Single-element arrays serve as out parameters; here the session handle is written into
	 * session[0].
	 */
	public abstract int OCRA_Init(String user, String password, int session[]);

	public abstract int OCRA_Done(int session);

	public abstract int OCRA_Read(int session, int dib, int resultset);

	public abstract int OCRA_ResultLinesCount(int session, int count[]);

	public abstract int OCRA_ResultLineLength(int session, int line, int count[]);

	public abstract int OCRA_ResultLineChars(int session, int line,
			Memory buffer);

	public abstract int OCRA_ResultLineConfidences(int session, int line,
			float confidences[]);

	public abstract int OCRA_ResultLineRects(int session, int line, Memory rects);

	public abstract int OCRA_SetParameter(int session, int para, int value);
}
