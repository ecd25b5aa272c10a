/*
 * Stores recent search queries and serves them back as suggestions through the platform's
 * recent-suggestions provider.
 */
package com.welrevia.appmail.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, saved by SearchListMailsResult (same authority, mode 1 = queries) and
 * offered as suggestions in the search box.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

	public SearchSuggestionProvider() {
		// The authority must match the provider's manifest entry.
		setupSuggestions("com.welrevia.appmail.provider.SearchSuggestionProvider",
				DATABASE_MODE_QUERIES);
	}
}
