/*
 * Stand-in for the Win32 clipboard functions of user32 that Clpbrd binds, so that OCRA_Demo
 * runs on Linux. It reads the X11 clipboard through xclip. The DIB handle that GetClipboardData
 * hands back is a file descriptor (never 0) of a temporary file that holds the packed DIB
 * (BITMAPINFOHEADER, colour table, pixel rows), which stubs/recoocra.c reads in OCRA_Read.
 */
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <pthread.h>

// As on Windows, the clipboard stays with the thread that opened it until CloseClipboard.
static int opened;
static pthread_t owner;
// The clipboard owns its data, so the previous DIB is closed when new data is taken.
static int dib;

int OpenClipboard(int hwnd)
{
	if (opened && !pthread_equal(owner, pthread_self()))
	{
		return 0;
	}
	owner = pthread_self();
	opened = 1;
	return 1;
}

// The DIB handle is no longer valid once the clipboard is closed.
int CloseClipboard(void)
{
	if (!opened)
	{
		return 0;
	}
	opened = 0;
	if (dib)
	{
		close(dib);
		dib = 0;
	}
	return 1;
}

int GetClipboardData(int format)
{
	// Format 8 is CF_DIB, the only one served.
	if (!opened || format != 8)
	{
		return 0;
	}
	FILE *in = popen("xclip -selection clipboard -t image/bmp -o 2>/dev/null", "r");
	if (!in)
	{
		return 0;
	}
	size_t n = 0, size = 65536;
	char *bmp = malloc(size);
	size_t got;
	while (bmp && (got = fread(bmp + n, 1, size - n, in)) > 0)
	{
		n += got;
		if (n == size)
		{
			bmp = realloc(bmp, size *= 2);
		}
	}
	pclose(in);
	// A BMP file starts with "BM" and its 14-byte file header, then the 40-byte BITMAPINFOHEADER.
	if (!bmp || n < 14 + 40 || bmp[0] != 'B' || bmp[1] != 'M')
	{
		free(bmp);
		return 0;
	}
	if (dib)
	{
		close(dib);
	}
	char name[] = "/tmp/dibXXXXXX";
	dib = mkstemp(name);
	if (dib > 0)
	{
		unlink(name);
		if (write(dib, bmp + 14, n - 14) != (ssize_t) (n - 14))
		{
			close(dib);
			dib = 0;
		}
	}
	else
	{
		dib = 0;
	}
	free(bmp);
	return dib;
}
