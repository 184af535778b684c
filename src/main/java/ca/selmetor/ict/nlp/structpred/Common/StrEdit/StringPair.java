/*
 * Holds a source and target string as one value whose equality and hash compare both fields,
 * either of which may be null.
 */
package ca.selmetor.ict.nlp.structpred.Common.StrEdit;

import java.util.Objects;

/**
 * Represents a pair of strings. Used for labelling costs in weighted string edit distance
 */
public class StringPair
{
    public String source;
    public String target;
    public StringPair(String source, String target)
    {
        this.source = source;
        this.target = target;
    }

    @Override
    public boolean equals(Object other)
    {               
        return other != null && other instanceof StringPair && 
            Objects.equals(source, ((StringPair) other).source) && 
            Objects.equals(target, ((StringPair) other).target);
    }

    @Override
    public int hashCode()
    {
        // Null fields get distinct offsets: (null, "a") hashes to "a".hashCode()+1 and ("a", null)
        // to "a".hashCode()+2, so swapped pairs differ; (null, null) gives 0.
        if (source == null)
            return target == null ? 0 : target.hashCode() + 1;
        if (target == null)
            return source.hashCode() + 2;
        return source.hashCode() * 17 + target.hashCode();
    }
}
