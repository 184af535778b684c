/*
 * Declares an empty class with no fields or methods.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

public class CRF_Trainer
{
}
