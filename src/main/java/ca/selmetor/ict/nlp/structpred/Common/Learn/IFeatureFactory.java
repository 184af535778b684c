package ca.selmetor.ict.nlp.structpred.Common.Learn;

/**
 * Creates feature vectors, either empty or built up step by step through a Builder.
 */
public interface IFeatureFactory {
	public IFeatureVector getEmptyVector();
	public Builder makeBuilder();
	/**
	 * Tag a collector with a type string.
	 * 
	 * @param fv
	 * @param sType
	 * @return
	 */
	public IFeatureVector annotateVector(IFeatureVector fv, String sType);
	
	/**
	 * A stateful builder. start throws away the vector in progress, collect adds to it, and
	 * makeVector hands back the result.
	 */
	public static interface Builder {
		/**
		 * Get the new vector.
		 * 
		 * @return
		 */
		public IFeatureVector makeVector();
		
		/**
		 * Start a new vector, throwing out the old one.
		 * 
		 * @param sType the type of the feature vector.
		 * @return
		 */
		public Builder start(String sType);
		/**
		 * Convenience: join the elements of startPieces together by pipes ("|").
		 */
		public Builder start(String... startPieces);
		
		/**
		 * Add to existing vector.
		 * 
		 * @param sType the subtype of the new information.
		 * @return
		 */
		public Builder collect(String sType);
		/**
		 * Convenience: join the elements of collectPieces together by pipes as per start. 
		 */
		public Builder collect(String... collectPieces);
		
		/**
		 * Forget the current build and start a new one. 
		 */
		public void flush();
	}
}
