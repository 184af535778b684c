/*
 * Encodes integers, and tokens through their vocabulary indices, as fixed-width runs of chars in
 * base 65535, and decodes them back. Each integer takes exactly m_fill chars, with the least
 * significant digit first. For that reason unpack and the unpack loops step by m_fill and expect
 * string lengths that are multiples of it.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts tokens to a packed format (less memory than the original).
 * Instance is built on top of a Vocab<String> from Collections
 *
 */
public class Packer {
    int m_base;
    int m_fill;
    IVocab<String> m_voc;
    
    public Packer(int fill, IVocab<String> voc) {
        m_base = (int)Math.pow(2,16) - 1;
        m_fill = fill;
        m_voc = voc;
    }
    
    public StringBuilder pack(int x, StringBuilder s) {
        int toPack = x;
        int num_digits = 0;
        do {
            num_digits++;
            // Digit d is stored as char d+1, so packed strings contain no char 0. With fill 2,
            // 70000 packs as chars 4466 then 2, and unpack gives (2-1)*65535 + 4466-1 = 70000.
            s.append((char)((toPack % m_base) + 1));
            toPack /= m_base;
        } while (toPack > 0);
        // A fill of f holds values up to 65535^f - 1; this is checked only with assertions
        // enabled, and a value that needs more digits writes more than m_fill chars.
        assert (num_digits <= m_fill) : String.format("Trying to pack too large an integer: %s, base=%s, fill=%s%n", x, m_base, m_fill);
        for (; num_digits < m_fill; ++num_digits) {
            // Pad with zero digits, stored as char value 1
            s.append((char)1);
        }
        return s; 
    }
    
    public int unpack(String s, int start) {
        int x = 0;
        for (int i=start+m_fill-1; i>=start; --i) {
            int d = s.charAt(i);
            x = (x*m_base) + d - 1;
        }
        return x;
    }
    
    public String packToks(Iterable<String> toks) {
        StringBuilder sb = new StringBuilder();
        for (String s : toks) 
            pack(m_voc.lookupIndex(s), sb);
        return sb.toString();
    }
    
    public String packToks(String[] toks) {
        StringBuilder sb = new StringBuilder();
        for (String s : toks) 
            pack(m_voc.lookupIndex(s), sb);
        return sb.toString();
    }
    
    public String packPhrase(String str) {
        return packToks(TokUtils.whiteSpaceTokenize(str));
    }
    
    public List<String> unpackToks(String s) {
        List<String> toRet = new ArrayList<String>(s.length()/m_fill);
        for (int i=0; i<s.length(); i+=m_fill) {
            toRet.add(m_voc.lookup(unpack(s, i)));
        }
        return toRet;
    }
    
    public String unpackPhrase(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<s.length(); i+=m_fill) {
            if (sb.length() != 0)
                sb.append(' ');
            sb.append(m_voc.lookup(unpack(s, i)));
        }
        return sb.toString();
    }
}
