/*
 * Stand-in for the recoocra OCR-A engine, a Windows DLL, so that OCRA_Demo runs on Linux. It
 * recognizes nothing itself: it hands the image to Debian's Tesseract library (language "eng").
 * The DIB handle that OCRA_Read takes is a file descriptor (never 0) of a file that holds the
 * packed DIB (BITMAPINFOHEADER, colour table, pixel rows), as stubs/user32.c hands it out.
 * It checks no credentials and unlocks nothing.
 */
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <tesseract/capi.h>

#define OCRA_OK 0
#define OCRA_NOMEM -1
#define OCRA_NORESOURCE -2
#define OCRA_INVALIDHANDLE -3
#define OCRA_INVALIDDIB -4
#define OCRA_INVALIDLINE -5

#define MAXSESSIONS 64
#define MAXCHARS 511

typedef struct
{
	int length;
	char chars[MAXCHARS + 1];
	float confidences[MAXCHARS];
} Line;

typedef struct
{
	TessBaseAPI *api;
	int count;
	Line *lines;
} Session;

// A session's handle is its slot + 1, so 0 is never a handle.
static Session *sessions[MAXSESSIONS];

static Session *find(int session)
{
	return session > 0 && session <= MAXSESSIONS ? sessions[session - 1] : NULL;
}

static int check(int session, int line)
{
	Session *s = find(session);
	if (!s)
	{
		return OCRA_INVALIDHANDLE;
	}
	return line < 0 || line >= s->count ? OCRA_INVALIDLINE : OCRA_OK;
}

int OCRA_Init(const char *user, const char *password, int *session)
{
	int slot = 0;
	while (slot < MAXSESSIONS && sessions[slot])
	{
		slot++;
	}
	Session *s = slot < MAXSESSIONS ? calloc(1, sizeof(Session)) : NULL;
	if (!s)
	{
		return OCRA_NOMEM;
	}
	s->api = TessBaseAPICreate();
	if (TessBaseAPIInit3(s->api, NULL, "eng") != 0)
	{
		TessBaseAPIDelete(s->api);
		free(s);
		return OCRA_NORESOURCE;
	}
	sessions[slot] = s;
	session[0] = slot + 1;
	return OCRA_OK;
}

int OCRA_Done(int session)
{
	Session *s = find(session);
	if (!s)
	{
		return OCRA_INVALIDHANDLE;
	}
	TessBaseAPIEnd(s->api);
	TessBaseAPIDelete(s->api);
	free(s->lines);
	free(s);
	sessions[session - 1] = NULL;
	return OCRA_OK;
}

// Turns the packed DIB into 8-bit grey, one byte a pixel, top row first; NULL if it is not taken.
static unsigned char *grey(const unsigned char *dib, size_t n, int *width, int *height)
{
	if (n < 40)
	{
		return NULL;
	}
	unsigned int headersize = *(const unsigned int *) dib;
	int w = *(const int *) (dib + 4), h = *(const int *) (dib + 8);
	int bits = *(const unsigned short *) (dib + 14);
	unsigned int compression = *(const unsigned int *) (dib + 16);
	unsigned int colours = *(const unsigned int *) (dib + 32);
	if (headersize < 40 || w <= 0 || h == 0 || compression != 0
			|| (bits != 1 && bits != 4 && bits != 8 && bits != 24 && bits != 32))
	{
		return NULL;
	}
	if (bits <= 8 && colours == 0)
	{
		colours = 1u << bits;
	}
	// A negative height marks a top-down DIB.
	int topdown = h < 0, rows = abs(h);
	size_t stride = ((size_t) w * bits + 31) / 32 * 4;
	const unsigned char *table = dib + headersize, *pixels = table + (bits <= 8 ? colours * 4 : 0);
	if (headersize > n || (size_t) (pixels - dib) + stride * rows > n)
	{
		return NULL;
	}
	unsigned char *out = malloc((size_t) w * rows);
	for (int y = 0; out && y < rows; y++)
	{
		const unsigned char *row = pixels + stride * (topdown ? y : rows - 1 - y);
		for (int x = 0; x < w; x++)
		{
			const unsigned char *bgr;
			if (bits <= 8)
			{
				int index = (row[x * bits / 8] >> (8 - bits - x * bits % 8)) & ((1 << bits) - 1);
				bgr = table + (index < (int) colours ? index : 0) * 4;
			}
			else
			{
				bgr = row + (size_t) x * (bits / 8);
			}
			out[(size_t) y * w + x] = (bgr[2] * 299 + bgr[1] * 587 + bgr[0] * 114) / 1000;
		}
	}
	*width = w;
	*height = rows;
	return out;
}

int OCRA_Read(int session, int dib, int resultset)
{
	Session *s = find(session);
	if (!s)
	{
		return OCRA_INVALIDHANDLE;
	}
	free(s->lines);
	s->lines = NULL;
	s->count = 0;
	struct stat st;
	if (fstat(dib, &st) != 0)
	{
		return OCRA_INVALIDDIB;
	}
	unsigned char *packed = malloc(st.st_size + 1), *image = NULL;
	int w, h;
	if (packed && pread(dib, packed, st.st_size, 0) == st.st_size)
	{
		image = grey(packed, st.st_size, &w, &h);
	}
	free(packed);
	if (!image)
	{
		return OCRA_INVALIDDIB;
	}
	TessBaseAPISetImage(s->api, image, w, h, 1, w);
	TessBaseAPIRecognize(s->api, NULL);
	TessResultIterator *it = TessBaseAPIGetIterator(s->api);
	// One line a text line that Tesseract finds, one character a recognized symbol.
	if (it)
	{
		do
		{
			char *text = TessResultIteratorGetUTF8Text(it, RIL_SYMBOL);
			if (!text)
			{
				continue;
			}
			if (s->count == 0 || TessPageIteratorIsAtBeginningOf(TessResultIteratorGetPageIterator(it), RIL_TEXTLINE))
			{
				s->lines = realloc(s->lines, (s->count + 1) * sizeof(Line));
				memset(&s->lines[s->count++], 0, sizeof(Line));
			}
			Line *line = &s->lines[s->count - 1];
			if (line->length < MAXCHARS)
			{
				line->chars[line->length] = (unsigned char) text[0] < 128 ? text[0] : '?';
				line->confidences[line->length++] = TessResultIteratorConfidence(it, RIL_SYMBOL) / 100;
			}
			TessDeleteText(text);
		} while (TessResultIteratorNext(it, RIL_SYMBOL));
		TessResultIteratorDelete(it);
	}
	free(image);
	return OCRA_OK;
}

int OCRA_ResultLinesCount(int session, int *count)
{
	Session *s = find(session);
	if (!s)
	{
		return OCRA_INVALIDHANDLE;
	}
	count[0] = s->count;
	return OCRA_OK;
}

int OCRA_ResultLineLength(int session, int line, int *count)
{
	int error = check(session, line);
	if (error == OCRA_OK)
	{
		count[0] = find(session)->lines[line].length;
	}
	return error;
}

int OCRA_ResultLineChars(int session, int line, char *buffer)
{
	int error = check(session, line);
	if (error == OCRA_OK)
	{
		strcpy(buffer, find(session)->lines[line].chars);
	}
	return error;
}

int OCRA_ResultLineConfidences(int session, int line, float *confidences)
{
	int error = check(session, line);
	if (error == OCRA_OK)
	{
		Line *l = &find(session)->lines[line];
		memcpy(confidences, l->confidences, l->length * sizeof(float));
	}
	return error;
}
