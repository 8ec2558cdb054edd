/*
 * A base for clients that hold a JMS topic and a topic connection, both assigned by subclasses.
 * Closing the client closes the connection when one is set and rethrows a JMSException as an
 * unchecked exception. It also classifies version strings by their first two dot-separated
 * numbers.
 */
package com.dorviza.webcenter.client;

import java.io.Closeable;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;

public class ApprovalClient implements Closeable {

	protected Topic		topic;
	protected TopicConnection topicConnection;

	/**
	 * Determines whether the given WebCenter version is older than 18.1.
	 * @param wcrVersion the WebCenter version (e.g. "17.1.0")
	 * @return true if the version is older than 18.1.
     */
	protected boolean isLegacyMode( String wcrVersion ) {
		try {
			// Splits on a literal dot. "18.0.2" gives major 18 and minor 0, so it is legacy.
			// "18.1" and "19" are not legacy, and for "19" the minor part is never read. A bare
			// "18" throws an ArrayIndexOutOfBoundsException, which is not wrapped, while "v18" is
			// wrapped as an unsupported version.
			String[] versionParts = wcrVersion.split( "\\.");
			boolean isLegacyMode = false;
			int majorVersion = Integer.parseInt( versionParts[0]);
			if( majorVersion<18) {
				isLegacyMode = true;
			} else if( majorVersion==18) {
				int minorVersion = Integer.parseInt( versionParts[1]);
				if( minorVersion<1) {
					isLegacyMode = true;
				}
			}

			return isLegacyMode;
		} catch( NumberFormatException e ) {
			throw new RuntimeException( "Unsupported WebCenter version: " + wcrVersion,  e );
		}
	}

	public Topic getTopic() {
		return topic;
	}

	public TopicConnection getTopicConnection() {
		return topicConnection;
	}

	@Override
    public void close() throws IOException
    {
        if (topicConnection != null) {
            try {
                topicConnection.close();
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
