// Stand-in for Twitter Kit's user timeline (not served): a plain timeline of a screen name that loads no tweets.
package com.twitter.sdk.android.tweetui;

public class UserTimeline {
    private UserTimeline() {
    }

    public static class Builder {
        /**
         * The name is ignored here, while Twitter Kit's timeline fetches that user's tweets.
         */
        public Builder screenName(String screenName) {
            return this;
        }

        // a and b: the two flags on which of the user's tweets the timeline takes; with no tweets loaded they select nothing.
        public Builder a(boolean include) {
            return this;
        }

        public Builder b(boolean include) {
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline();
        }
    }
}
