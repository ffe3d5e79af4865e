package com.quavador;

/**
 * A caller's rule for merging the local and cloud results of a mixed recognition; either may be
 * null.
 */
public interface IMergeRule {
    AIResult mergeResult(AIResult localResult, AIResult cloudResult);
}
