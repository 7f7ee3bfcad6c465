package com.garrotor.amreader.settings;

import com.garrotor.amreader.AppConfig;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.conf.ConfigurationFactory;

/**
 * twitter4j's configuration for the app: its Twitter consumer and the addresses of the Twitter
 * service, read from AppConfig each time a TwitterFactory is made. twitter4j uses this for every
 * new TwitterFactory() once the system property twitter4j.configurationFactory names this class,
 * which ReaderApplication sets at start.
 */
public class TwitterConfiguration implements ConfigurationFactory {

	@Override
	public Configuration getInstance() {
		ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthConsumerKey(AppConfig.twitterConsumerKey)
				.setOAuthConsumerSecret(AppConfig.twitterConsumerSecret);
		// twitterApiUrl ends with '/'; without it twitter4j keeps its own addresses.
		if (AppConfig.twitterApiUrl != null) {
			builder.setOAuthRequestTokenURL(AppConfig.twitterApiUrl + "oauth/request_token")
					.setOAuthAuthorizationURL(AppConfig.twitterApiUrl + "oauth/authorize")
					.setOAuthAuthenticationURL(AppConfig.twitterApiUrl + "oauth/authenticate")
					.setOAuthAccessTokenURL(AppConfig.twitterApiUrl + "oauth/access_token")
					.setRestBaseURL(AppConfig.twitterApiUrl + "1.1/");
		}
		return builder.build();
	}

	@Override
	public Configuration getInstance(String configTreePath) {
		return getInstance();
	}

	@Override
	public void dispose() {
	}
}
