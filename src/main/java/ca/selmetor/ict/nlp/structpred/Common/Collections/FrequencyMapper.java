package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;

import java.util.Map;

/**
 * Map that adds a notion of frequency.
 * Given a key-value pair, frequency mapper only
 *  updates the map if (key,value) has a freq
 *  larger than the current (key,*) best value.
 *
 * @param <K>
 * @param <V>
 */
public class FrequencyMapper<K,V> {
    Counter<Pair<K,V>> counter;
    
    public FrequencyMapper() {
        counter = new Counter<Pair<K,V>>();
    }
    
    /**
     * Only counts the pair; choosing the value per key happens in buildMap.
     */
    public void put(K key, V value) {
        counter.increment(Pair.of(key, value));
    }
    
    public Map<K,V> buildMap(int iMinFreq) {
        Map<K,Integer> bestFreqs = Generics.newHashMap();
        Map<K,V> map = Generics.newHashMap();
        
        for (Pair<K,V> kvpair : counter.keySet()) {
            K key = kvpair.fst;
            V val = kvpair.snd;
            int count = counter.count(kvpair);
            
            if (count >= iMinFreq) {
                
                Integer best = bestFreqs.get(key);
                // Strict comparison: on a tie the pair met first in the counter's key order stays.
                if (best == null || count > best) {
                    map.put(key, val);
                    bestFreqs.put(key, count);
                }
                
            }
        }
        return map;
    }
    
    /**
     * A minimum of 0 lets every counted pair compete.
     */
    public Map<K,V> buildMap() {
        return buildMap(0);
    }
}
