/*
 * Writes a word-vector map to disk in four layouts: a text header followed by raw little-endian
 * floats, a big-endian DataOutputStream form with each word next to its vector, a packed form with
 * all words before all vectors, and plain text. Each writer walks vocabulary indices 0 to size-1,
 * fetches each word's vector through the subclass's getWordVector and writes getDimension floats
 * for it.
 */
package ca.selmetor.ict.nlp.structpred.Deep;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class AbstractWord2VecMap implements Word2VecMap
{
	/**
	 * Encodes one float as its four IEEE bytes, least significant first; 1.0f becomes 00 00 80 3F,
	 * where writeFloat would give 3F 80 00 00.
	 */
	private static byte [] float2ByteArray (float value) {
		ByteBuffer buf = ByteBuffer.allocate (4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf.putFloat(value).array();
	}

	@Override
	public void saveCBinVectors (String sOutput)
		throws IOException
	{
		BufferedOutputStream fos = null;
		PrintStream print_out = null;
		DataOutputStream data_out = null;
		try {
			fos = new BufferedOutputStream (new FileOutputStream(sOutput));
			// Both wrappers sit on the same buffered stream, so the text and the raw float bytes
			// land in one file in the order they are written.
			print_out = new PrintStream (fos);
			data_out = new DataOutputStream (fos);
			print_out.printf ("%d %d%n", voc().size(), getDimension());
			for (int i = 0;  i < voc().size(); i++) {
				// The single space is the only delimiter between the word and its float bytes; no
				// length prefix is written.
				print_out.printf ("%s ", voc().lookup(i));
				float [] vec = getWordVector(voc().lookup(i));
				for (int j = 0;  j < getDimension(); j++) {
					byte [] ar = float2ByteArray (vec[j]);
					data_out.write (ar, 0, ar.length);
				}
				print_out.println();
			}
		}
		catch (IOException e) {
			throw e;
		} 
		finally {
			if ( data_out != null )
				data_out.close();
			if ( print_out != null )
				print_out.close();
			if ( fos != null )
				fos.close();
		}
	}

	public void saveJavaBinVectors (String sOutput)
		throws IOException
	{
		BufferedOutputStream fos = null;
		DataOutputStream data_out = null;
		try {
			fos = new BufferedOutputStream (new FileOutputStream(sOutput));
			data_out = new DataOutputStream (fos);
			// Size and dimension as big-endian ints, then for each word its writeUTF form directly
			// followed by its floats, the layout loadJavaBinVectors reads back.
			data_out.writeInt (voc().size());
			data_out.writeInt (getDimension());
			for (int i = 0;  i < voc().size(); i++) {
				data_out.writeUTF (voc().lookup(i));
				float [] vec = getWordVector(voc().lookup(i));
				for (int j = 0;  j < getDimension(); j++)
					data_out.writeFloat (vec[j]);
			}
		}
		catch (IOException e) {
			throw e;
		} 
		finally {
			if ( data_out != null )
				data_out.close();
			if ( fos != null )
				fos.close();
		}
	}

	// Format packed binary
	// 4 bytes integer      : voc-like size
	// 4 bytes integer      : number of dimensions
	// UTF   strings        : vocculary (or neural words)
	// 4 bytes floats       : vector elements (NWORDS x NDIMS)
	// ....
	public void savePackedVectors (String sOutput)
		throws IOException
	{
		BufferedOutputStream fos = null;
		DataOutputStream data_out = null;
		try {
			fos = new BufferedOutputStream (new FileOutputStream(sOutput));
			data_out = new DataOutputStream (fos);
			data_out.writeInt (voc().size());
			data_out.writeInt (getDimension());
			// Writing every word before any vector makes the floats one contiguous block, which
			// MemMappedWord2VecMap maps once it has summed the word lengths.
			for (int i = 0;  i < voc().size(); i++) {
				data_out.writeUTF (voc().lookup(i));
			}
			for (int i = 0;  i < voc().size(); i++) {
				float [] vec = getWordVector(voc().lookup(i));
				for (int j = 0;  j < getDimension(); j++)
					data_out.writeFloat (vec[j]);
			}
		}
		catch (IOException e) {
			throw e;
		} 
		finally {
			if ( data_out != null )
				data_out.close();
			if ( fos != null )
				fos.close();
		}
	}

	public void saveTxtVectors (String sOutput)
		throws IOException
	{
		PrintWriter out = null;
		try {
			out = ItWriter.getStream (sOutput, "UTF8");
			out.printf ("%d %d%n", voc().size(), getDimension());
			for (int i = 0;  i < voc().size(); i++) {
				out.print (voc().lookup(i) + " ");
				float [] vec = getWordVector(voc().lookup(i));
				for (int j = 0;  j < getDimension(); j++)
					out.printf ("%1.6f ", vec[j]);
				out.println();
			}
		}
		catch (IOException e) {
			throw e;
		} 
		finally {
			if ( out != null )
				out.close();
		}
	}

	/**
	 * Looks the word up without adding it, then falls back to UNK_WORD, then to -1 when neither is
	 * present; with UNK_WORD at index 5, any unseen word maps to 5.
	 */
	public int getIndex (String word) {
		int index = voc().lookupIndex (word, false);
		if ( index == -1 )
			index = voc().lookupIndex (UNK_WORD, false);
		return index;
	}
	protected static final String UNK_WORD = "*UNK*";

	abstract public int getDimension();
	abstract public float [] getWordVector (String word);
	abstract public Vocabulary<String> voc();
	abstract public Word2VecMap addUnk();
	abstract public Word2VecMap normalizeVectors();
}
