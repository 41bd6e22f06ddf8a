/*
 * Bundles lists of map ids, scores and Facebook tokens; the constructor stores the caller's list
 * objects themselves, so later changes to them show here.
 */
package com.dalrador.android.atilt;

import java.util.List;

public class MapScores
{
    public List<String> m_mapIds;
    public List<Long> m_scores;
    public List<String> m_facebookTokens;
    
    public MapScores(List<String> mapIds, List<Long> scores, List<String> facebookTokens)
    {
        m_mapIds = mapIds;
        m_scores = scores;
        m_facebookTokens = facebookTokens;
    }
}
