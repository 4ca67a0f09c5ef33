package com.itextpdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Stand-in for the PDF reader of iText 5 (a licence this project does not take): reads the PDF
 * through Apache PDFBox, a served package, for its number of pages.
 */
public class PdfReader
{
	private final int numberOfPages;

	public PdfReader(InputStream is) throws IOException
	{
		try (PDDocument document = PDDocument.load(is))
		{
			// Only the page count is kept; the document is closed here.
			numberOfPages = document.getNumberOfPages();
		}
	}

	public int getNumberOfPages()
	{
		return numberOfPages;
	}
}
