/*
 * Serves vectors from a packed file without loading them: the constructor reads only the header
 * and word list, computes where the float block starts, and maps that block read-only in chunks.
 * Each lookup copies one vector out of its chunk, scaled to unit length once normalizeVectors has
 * been called. close drops the mappings and releases the file.
 */
package ca.selmetor.ict.nlp.structpred.Deep;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class MemMappedWord2VecMap extends AbstractWord2VecMap implements Word2VecMap
{
	public static MemMappedWord2VecMap loadPackedVectors (String sInput) 
	{
		return new MemMappedWord2VecMap (sInput);
	}

	public MemMappedWord2VecMap (String sInFile) {
		DataInputStream data_in = null;
		try {
			BufferedInputStream fis = new BufferedInputStream (new FileInputStream(sInFile));
			data_in = new DataInputStream (fis);
			int vocSize = data_in.readInt();
			m_nFeats = data_in.readInt();
			m_voc = new Vocabulary<>();
			// header: two ints
			m_offset = 2 * Integer.BYTES;
			for (int i = 0; i < vocSize; i++) {
				String sWord = data_in.readUTF();
				m_voc.lookupIndex (sWord);
				// writeUTF stores a 2-byte length before the encoded bytes
				m_offset += 2 + modifiedUtfLength (sWord);
			}
			m_voc.stopGrowth();
			data_in.close();
			fis.close();

			m_data = new FileInputStream (sInFile);
			m_channel = m_data.getChannel();
			m_arrayBytes = SIZE_FLOAT * m_nFeats;
			m_totalBytes = m_voc.size() * m_arrayBytes;
			// each mapped buffer holds a whole number of vectors and stays below the int limit
			m_bufBytes = Math.min (m_totalBytes, ((long) GB) / m_arrayBytes * m_arrayBytes);
			m_buffers = new ArrayList<>();
			// With 300 dimensions a vector is 1200 bytes and each chunk 2147482800 bytes, the
			// largest multiple of 1200 not above Integer.MAX_VALUE; the last chunk takes the
			// remaining bytes.
			for (long i = 0; i < m_totalBytes; i += m_bufBytes) {
				long size = Math.min (m_bufBytes, m_totalBytes - i);
				m_buffers.add (m_channel.map (FileChannel.MapMode.READ_ONLY, m_offset + i, size));
			}
		}
		catch (IOException e) {
			System.err.println (e);
			if ( data_in != null ) {
				try {
					data_in.close();
				}
				catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			// Releases whatever was opened; the object is still returned with fields set up to the
			// point of failure.
			close();
		}
	}

	private static int modifiedUtfLength (String s) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Counts bytes as writeUTF encodes them: one for 1 to 0x7F, two up to 0x7FF and for
			// the zero char, three otherwise; "café" takes 5, so 7 with its length prefix.
			n += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
		}
		return n;
	}

	@Override
	public void close() {
		try {
			if ( m_buffers != null ) {
				m_buffers = null;
			}
			if ( m_channel != null ) {
				m_channel.close();
				m_channel = null;
			}
			if ( m_data != null ) {
				m_data.close();
				m_data = null;
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getDimension() {
		return m_nFeats;
	}

	@Override
	public Vocabulary<String> voc() {
		return m_voc;
	}

	@Override
	public float[] getWordVector (String word) {
		int index = getIndex (word);
		if ( index >= 0 ) {
			long byteIndex = index * m_arrayBytes;
			float [] vec = new float[m_nFeats];
			// A vector never spans two chunks: with 1200-byte vectors, index 1789570 starts at
			// byte 2147484000, which is chunk 1, offset 1200. Mapped buffers read big-endian,
			// matching writeFloat.
			int bufferIndex = (int) (byteIndex / m_bufBytes);
			int innerIndex = (int) (byteIndex % m_bufBytes);
			for ( int i = 0; i < m_nFeats; i++ ) {
				vec[i] = m_buffers.get(bufferIndex).getFloat (innerIndex + i * SIZE_FLOAT);
			}
			// Normalization applies to the fresh copy on each read; the mapped data stays
			// unchanged.
			if ( m_doNormalize ) {
				double sqnorm = 0;
				for ( int j = 0; j < vec.length; j++ )
					sqnorm += vec[j] * vec[j];
				double norm = Math.sqrt (sqnorm);
				for ( int j = 0; j < vec.length; j++ )
					vec[j] /= norm;
			}
			return vec;
		} else
			return m_unkVector;
	}

	@Override
	public Word2VecMap addUnk() {
		// A UNK_WORD entry stored in the file takes precedence; otherwise one seeded Gaussian
		// vector is made once and kept outside the vocabulary, so normalizeVectors does not scale
		// it.
		if ( ! m_voc.contains(UNK_WORD) ) {
			if ( m_unkVector == null ) {
				float [] vec = new float[m_nFeats];
				for ( int i = 0; i< m_nFeats; i++ )
					vec[i] = (float) m_random.nextGaussian();
				m_unkVector = vec;
			}
		}
		return this;
	}

	@Override
	public Word2VecMap normalizeVectors() {
		m_doNormalize = true;
		return this;
	}
	
	private static final int GB = Integer.MAX_VALUE;
	private static final int SIZE_FLOAT = 4;
	
	private long m_totalBytes;
	private long m_bufBytes;
	private long m_arrayBytes;
	private long m_offset;
	private FileInputStream m_data;
	private FileChannel m_channel;
	private List<ByteBuffer> m_buffers;
	private float [] m_unkVector = null;
	private boolean m_doNormalize = false;
	private Random m_random = new Random (1);
	private int m_nFeats;
	private Vocabulary<String> m_voc;

}
