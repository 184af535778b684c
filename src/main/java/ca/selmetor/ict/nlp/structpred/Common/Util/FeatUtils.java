/*
 * Provides list lookups that fall back to a padding value outside the list's bounds. It also
 * provides operations on sparse feature vectors read through IFeatures views: a dot product,
 * removal of given feature indices, and an index:value text form. The vector operations walk the
 * view positions in order and rely on feature indices rising along them.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.SparseIntFeaturesBuilder;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.List;

public class FeatUtils {
	
    //================================================
	// Utilities
    //================================================
   
    public static <T> T padList(int index, List<T> list, T sLeftFail, T sRightFail) {
        // For example, index -1 returns sLeftFail and index list.size() returns sRightFail.
        if (index < 0)
            return sLeftFail;
        if (index >= list.size())
            return sRightFail;
        return list.get(index);
    }

    public static <T> T padList(int index, List<T> list, T sFail) {
        return padList(index, list, sFail, sFail);
    }
    
    public static String padList(int index, List<String> list) {
        return padList(index, list, "%EOS%");
    }

    //================================================
    // Feature manipulation
    //================================================
   
    public static double dot(IFeatures fst, IFeatures snd) {
        double dDotProd = 0.0;
        IFeatures.View fvFst = fst.view(false, true);
        IFeatures.View fvSnd = snd.view(false, true);
        int i=0, j=0;
        // This is a merge-style walk over two sorted index lists in which only indices present in
        // both contribute; for example, {1:2, 3:1} and {3:4, 5:1} skip index 1, multiply at index
        // 3 and give 4.0.
        while (i<fvFst.size() && j<fvSnd.size()) {
            if (fvFst.feat(i) == fvSnd.feat(j)) {
                dDotProd += fvFst.val(i) * fvSnd.val(j);
                ++i;
                ++j;
            } else if (fvFst.feat(i) < fvSnd.feat(j)) {
                ++i;
            } else if (fvFst.feat(i) > fvSnd.feat(j)) {
                ++j;
            } else {
                throw new IllegalStateException("Impossible!");
            }
        }
        while (i<fvFst.size()) { ++i; }
        while (j<fvSnd.size()) { ++j; }
        return dDotProd;
    }
    
    public static IFeatures filterOut(IFeatures f, List<Integer> filt) {
        SparseIntFeaturesBuilder fb = new SparseIntFeaturesBuilder();
        IFeatures.View fv = f.view(false, true);
        for (int i = 0; i < fv.size(); ++i) {
            // filt.contains compares boxed Integers by value and scans the whole list for each
            // feature.
            if (!filt.contains(fv.feat(i))) {
                fb.appendFeatVal(fv.feat(i), fv.val(i));
            }
        }
        return fb.toFeatures();
    }
    
    public static String printFeatures(IFeatures f, String sDoubleFormat) {
        StringBuilder sb = new StringBuilder();
        IFeatures.View fv = f.view(false, true);
        int iLast = -1;
        for (int i = 0; i < fv.size(); ++i) {
            assert iLast < fv.feat(i);
            iLast = fv.feat(i);
            // Values that MathUtils.almostEqual treats as zero are left out of the output
            // entirely.
            if (MathUtils.almostEqual(fv.val(i), 0.0))
                continue;
            if (sb.length() > 0) 
                sb.append(" ");
            // sDoubleFormat must be a format spec for one double; with "%.2f" the output looks
            // like "3:0.50 7:1.00".
            sb.append(String.format("%d:" + sDoubleFormat, fv.feat(i), fv.val(i)));
        }
        return sb.toString();
    }
}
