// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.avatar;

import java.net.URI;

/**
 * Stand-in for the JIRA platform: the URL of a user's avatar, made from the name and the size.
 */
public class AvatarService {

    public URI getAvatarUrlNoPermCheck(final String username, final Avatar.Size size) {
        return URI.create("/secure/useravatar?size=" + size.name().toLowerCase() + "&ownerId=" + username);
    }
}
