/*
 * A cost for each item, plus the largest cost any item can get.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc;

public interface ICostFunc<T> {
    double cost(T t);
    double maxCost();
}
