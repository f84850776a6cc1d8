/*
 * Drives the project configuration servlet's GET handling with mocked servlet requests and
 * responses, after StandInJira sets up a lead user and a project before each test. Every getWriter
 * call returns a writer into one StringWriter, so a test can read the HTML the servlet wrote;
 * redirects are checked on the mocked response. One test covers the project lead receiving the
 * form, and the other covers the two cases that are sent back to the referring page instead.
 */
package es.jaltanix.jira.plugins.stats.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

import standin.StandInJira;

public class ProjectConfigServletTest {

    private static final String REFERER = "http://localhost:2990/browse/TTS";

    private StandInJira jira;
    private ApplicationUser lead;
    private Project project;
    private final ProjectConfigServlet servlet = new ProjectConfigServlet(new TemplateRenderer());
    private final HttpServletResponse resp = mock(HttpServletResponse.class);
    private final StringWriter html = new StringWriter();

    @Before
    public void setUp() throws Exception {
        jira = new StandInJira().install();
        lead = jira.addUser("lead", "Lea Lead");
        project = jira.addProject("TTS", "Time tracking", lead);
        // Output from several doGet calls in one test piles up in html, because each call to
        // getWriter writes into the same StringWriter.
        when(resp.getWriter()).thenReturn(new PrintWriter(html));
    }

    /**
     * Builds a new mocked request each time, with the given projectKey parameter (null means the
     * parameter is missing) and REFERER as its referer header, which every redirect below is
     * checked against.
     */
    private HttpServletRequest request(final String projectKey) {
        final HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getParameter("projectKey")).thenReturn(projectKey);
        when(req.getHeader("referer")).thenReturn(REFERER);
        return req;
    }

    @Test
    public void theProjectsLeadGetsThePageWithItsFieldsAndComponents() throws Exception {
        final CustomField customer = jira.addCustomField("Customer");
        final ProjectComponent api = jira.addComponent(project, "API");
        jira.authenticationContext.setLoggedInUser(lead);

        servlet.doGet(request("TTS"), resp);

        // This rules out only a redirect back to REFERER.
        verify(resp, never()).sendRedirect(REFERER);
        final String page = html.toString();
        // Each entry is the tail of an option element, value then label, so the check pins both
        // the field id and its shown name; the custom field appears under its generated id.
        for (final String field : new String[] {"resolution\">Resolution", "creator\">Creator", "reporter\">Reporter",
            "priority\">Priority", "environment\">Environment", customer.getId() + "\">Customer"}) {
            assertTrue(field + " in " + page, page.contains("<option value=\"" + field + "</option>"));
        }
        // No text containing summary may appear, so summary is not offered as a field.
        assertFalse(page, page.contains("summary"));
        // Each component gets a row with its name and a number input that starts at 0 and is
        // linked to the component by its id.
        assertTrue(page, page.contains("<td>API</td><td><input type=\"number\" min=\"0\" value=\"0\" data-component-id=\""
                + api.getId() + "\">"));
        // The page refers to the project's settings path by the numeric project id, not by the key
        // TTS.
        assertTrue(page, page.contains("time-tracking-stats/project/" + project.getId() + "'"));
    }

    @Test
    public void anyoneElseAndARequestWithoutProjectKeyAreSentBack() throws Exception {
        jira.authenticationContext.setLoggedInUser(jira.addUser("ann", "Ann Analyst"));
        servlet.doGet(request("TTS"), resp);

        jira.authenticationContext.setLoggedInUser(lead);
        servlet.doGet(request(null), resp);

        // Both calls share one response mock, so two redirects mean each case was sent back once;
        // the empty output shows that neither case rendered anything.
        verify(resp, times(2)).sendRedirect(REFERER);
        assertTrue(html.toString().isEmpty());
    }
}
