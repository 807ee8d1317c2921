/*
 * Holds a campaign's responses: location fields, promo credit, a cancel flag, the flow name, price
 * estimator data, a best-value pick and a list of provider responses. Bid-id lookups scan that
 * list in order and use the first match. They dereference the list, so it must be non-null.
 * cacheTime is the only field with a setter and is kept for the caller.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for campaign responses
 */
public class ResponsesModel
{

    public static final String FLOW_RB_MEDIUM = "medium";
    /**
     * Written only through setCacheTime; nothing here reads a clock to fill it.
     */
    private long cacheTime;

    private BestValue best_value;

    private String city;

    private String state;

    private String zipcode;

    private int promo_credit;

    private boolean canceled;

    private List< ProviderResponseModel > responses;

    // Equals FLOW_RB_MEDIUM for medium-flow campaigns
    private String rb_flow;

    private PriceEstimatorModel price_estimator_data;

    /**
     * Names the bid picked as best value and its listed strengths.
     */
    public class BestValue
    {

        private String bid_id;

        private List< String > strengths;

        public boolean isBestValue( String bidId )
        {
            // Calls equals on the stored bid id, so a null argument gives false.
            return bid_id.equals( bidId );
        }

        public ArrayList< String > getStrengths()
        {
            return ( ArrayList< String > )strengths;
        }
    }

    public class ProviderResponseModel
    {

        private boolean connected;

        private String bid_id;

        private ProviderModelV2 profile;

        private String summary;

        private String status;

        private boolean canceled_by_provider;

        public boolean isConnected()
        {
            return connected;
        }

        public ProviderModelV2 getProfile()
        {
            return profile;
        }

        public String getBidId()
        {
            return bid_id;
        }

        public String getSummary()
        {
            return summary;
        }

        public String getStatus()
        {
            return status;
        }

        public boolean isCanceledByProvider()
        {
            return canceled_by_provider;
        }
    }

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public String getZipcode()
    {
        return zipcode;
    }

    public String getLocation()
    {
        // Joins the fields as city, state and zip; e.g. city C, state S and zip Z give "C, S Z".
        return Utils.format( "%s, %s %s", city, state, zipcode );
    }

    public int getPromoCredit()
    {
        return promo_credit;
    }

    public String getPromoCreditString()
    {
        return Utils.FormatCurrency( promo_credit );
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public BestValue getBestValue()
    {
        return best_value;
    }

    public List< ProviderResponseModel > getResponses()
    {
        return responses;
    }

    /**
     * Returns null when no bid id matches.
     */
    public ProviderResponseModel getResponse( String id )
    {
        for ( ProviderResponseModel response : responses )
        {
            if ( response.getBidId().equals( id ) )
            {
                return response;
            }
        }
        return null;
    }

    public ProviderResponseModel getResponseByIndex( int index )
    {
        // Out-of-range indices, negative ones included, give null rather than an exception.
        if ( index >= 0 && index < responses.size() )
        {
            return responses.get( index );
        }
        return null;
    }

    public boolean containsResponse( String id )
    {
        for ( ProviderResponseModel response : responses )
        {
            if ( response.getBidId().equals( id ) )
            {
                return true;
            }
        }
        return false;
    }

    public int getIndexofBid( String id )
    {
        // index tracks the list position; e.g. bids "a", "b", "c" and id "c" give 2, and a missing
        // id gives -1.
        int index = 0;
        for ( ProviderResponseModel response : responses )
        {
            if ( response.getBidId().equals( id ) )
            {
                return index;
            }
            index++;
        }
        return -1;
    }

    public int getResponseCount()
    {
        return responses.size();
    }

    public PriceEstimatorModel getPriceEstimatorData()
    {
        return price_estimator_data;
    }

    public boolean isRbMedium()
    {
        // Null-guarded, exact, case-sensitive match against "medium"; any other value or a missing
        // one gives false.
        return rb_flow != null && rb_flow.equals( FLOW_RB_MEDIUM );
    }

    public long getCacheTime()
    {
        return cacheTime;
    }

    public void setCacheTime( long cacheTime )
    {
        this.cacheTime = cacheTime;
    }
}
