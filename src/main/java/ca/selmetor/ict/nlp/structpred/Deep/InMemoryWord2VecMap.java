/*
 * Holds every vector on the heap as a list of float arrays kept parallel to a frozen vocabulary
 * and filled by one of three loaders for the Java binary, packed and text layouts. Each loader
 * reads the dimension, adds each word to the vocabulary, appends its vector in the same order,
 * then stops vocabulary growth. getWordVector hands out the stored array itself, so
 * normalizeVectors and addUnk change what later lookups see.
 */
package ca.selmetor.ict.nlp.structpred.Deep;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class InMemoryWord2VecMap extends AbstractWord2VecMap implements Word2VecMap
{
	public static InMemoryWord2VecMap loadJavaBinVectors (String sInput) 
	{
		InMemoryWord2VecMap map = new InMemoryWord2VecMap();
		try (BufferedInputStream fis = new BufferedInputStream (new FileInputStream(sInput));
			DataInputStream data_in = new DataInputStream (fis)) {
			int vocSize = data_in.readInt();
			map.m_nFeats = data_in.readInt();
			map.m_voc = new Vocabulary<>();
			map.m_vecs = new ArrayList<>(vocSize);
			for (int i = 0; i < vocSize; i++) {
				String sWord = data_in.readUTF();
				map.m_voc.lookupIndex (sWord);
				float [] vec = new float[map.m_nFeats];
				map.m_vecs.add(vec);
				for (int j = 0; j < map.m_nFeats; j++) {
					vec[j] = data_in.readFloat();
				}
			}
			map.m_voc.stopGrowth();
			data_in.close();
			fis.close();
		}
		catch (IOException e) {
			System.err.println (e);
		}
		return map;
	}

	public static InMemoryWord2VecMap loadPackedVectors (String sInput) 
	{
		InMemoryWord2VecMap map = new InMemoryWord2VecMap();
		try (BufferedInputStream fis = new BufferedInputStream (new FileInputStream(sInput));
			DataInputStream data_in = new DataInputStream (fis)) {
			int vocSize = data_in.readInt();
			map.m_nFeats = data_in.readInt();
			map.m_voc = new Vocabulary<>();
			map.m_vecs = new ArrayList<>(vocSize);
			for (int i = 0; i < vocSize; i++) {
				String sWord = data_in.readUTF();
				map.m_voc.lookupIndex (sWord);
			}
			// Vectors follow the full word list, so the i-th vector read belongs to the i-th word
			// read above.
			for (int i = 0; i < vocSize; i++) {
				float [] vec = new float[map.m_nFeats];
				map.m_vecs.add(vec);
				for (int j = 0; j < map.m_nFeats; j++) {
					vec[j] = data_in.readFloat();
				}
			}
			map.m_voc.stopGrowth();
			data_in.close();
			fis.close();
		}
		catch (IOException e) {
			System.err.println (e);
		}
		return map;
	}

	public static InMemoryWord2VecMap loadTxtVectors (String sFileIn)
	{
		InMemoryWord2VecMap map = new InMemoryWord2VecMap();
		boolean bFirst = true;
		int vocsize = -1;
		map.m_voc = new Vocabulary<>();
		for ( String sLine : new FileEnum(sFileIn, "UTF8")) {
			if ( bFirst ) {
				// The first line holds size and dimension, e.g. "3 2"; each later line such as
				// "cat 0.1 0.2 " splits into 3 tokens because split drops the trailing empty
				// string.
				String [] toks = sLine.split (" ");
				vocsize = Integer.parseInt (toks[0]);
				map.m_nFeats = Integer.parseInt (toks[1]);
				map.m_vecs = new ArrayList<>(vocsize);
				bFirst = false;
			}
			else {
				String [] toks = sLine.split (" ");
				map.m_voc.lookupIndex (toks[0]);
				float [] vec = new float[map.m_nFeats];
				map.m_vecs.add(vec);
				// These checks run only when assertions are enabled.
				assert (toks.length == map.m_nFeats + 1);
				for ( int i = 0; i < map.m_nFeats; i++ )
					vec[i] = Float.parseFloat (toks[i + 1]);
			}
		}
		map.m_voc.stopGrowth();
		assert (map.m_voc.size() == vocsize);
		assert (map.m_vecs.size() == vocsize);
		return map;
	}

	@Override
	public int getDimension() {
		return m_nFeats;
	}

	@Override
	public float[] getWordVector (String word) {
		// Unknown words resolve to the UNK_WORD vector; if UNK_WORD is absent too, the index is -1
		// and List.get throws.
		return m_vecs.get (getIndex(word));
	}

	@Override
	public Vocabulary<String> voc() {
		return m_voc;
	}

	@Override
	public void close() {
	}

	@Override
	public Word2VecMap addUnk() {
		// The vocabulary is reopened just to add UNK_WORD, which must take the next free index so
		// its vector can be appended; the seed of 1 gives the same Gaussian vector on every run.
		if ( ! m_voc.contains(UNK_WORD) ) {
			m_voc.startGrowth();
			int index = m_voc.lookupIndex (UNK_WORD);
			m_voc.stopGrowth();
			assert (m_vecs.size() == index);
			float [] vec = new float[m_nFeats];
			for ( int i = 0; i< m_nFeats; i++ )
				vec[i] = (float) m_random.nextGaussian();
			m_vecs.add (vec);
		}
		return this;
	}

	@Override
	public Word2VecMap normalizeVectors() {
		// Scales each vector in place to unit length, e.g. [3, 4] becomes [0.6, 0.8]; an all-zero
		// vector divides 0 by 0 and becomes NaN.
		for ( int i = 0; i < m_voc.size(); i++ ) {
			float [] vec = m_vecs.get (i);
			double sqnorm = 0;
			for ( int j = 0; j < vec.length; j++ )
				sqnorm += vec[j] * vec[j];
			double norm = Math.sqrt (sqnorm);
			for ( int j = 0; j < vec.length; j++ )
				vec[j] /= norm;
		}
		return this;
	}
	
	Vocabulary<String> m_voc;
	List<float []> m_vecs;
	int m_nFeats;
	private Random m_random = new Random (1);

}
