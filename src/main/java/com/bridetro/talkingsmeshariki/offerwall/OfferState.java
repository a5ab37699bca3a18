/*
 * Offer states persisted by label in preferences. fromLabel matches labels ignoring case and maps
 * any unknown or null label to NONE.
 */
package com.bridetro.talkingsmeshariki.offerwall;

public enum OfferState {
	NONE("none"),
	PENDING("pending"),
	INSTALLED("installed");
	
	private String label;	

	OfferState(String label) {
		this.label = label;
	}
	
	public static OfferState fromLabel(String label){
		for(OfferState state : OfferState.values()){
			if(state.label.equalsIgnoreCase(label)){
				return state;
			}
		}
		return NONE;
	}
	
	public String getLabel(){
		return this.label;
	}
	
}
