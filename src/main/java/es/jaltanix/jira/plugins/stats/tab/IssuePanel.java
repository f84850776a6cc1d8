package es.jaltanix.jira.plugins.stats.tab;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import es.jaltanix.jira.plugins.stats.util.FormatUtils;
import es.jaltanix.jira.plugins.stats.util.IssueUtil;
import es.jaltanix.jira.plugins.stats.util.TimeIndex;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * Componente web que pinta el panel javascript de las incidencias
 *
 */
public class IssuePanel extends AbstractJiraContextProvider {

    private static final Logger LOG = Logger.getLogger(IssuePanel.class);

    private final transient PluginLicenseManager licenseManager;

    /**
     * CONSTRUCTOR.
     */
    public IssuePanel(
            final PluginLicenseManager licenseManager,
            final PluginSettingsFactory pluginSettingsFactory) {

        this.licenseManager = licenseManager;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper helper) {
        final Issue issue = (Issue) helper.getContextParams().get("issue");

        return createVelocityParams(issue);
    }

    /**
     * Método que genera el mapa de parametros para las vales velocity.
     *
     * @param issue incidencia sobre la que se genera la tab
     * @return mapa de parámetros
     */
    public Map<String, Object> createVelocityParams(final Issue issue) {
        final Map<String, Object> context = new HashMap<>();
        Map<String, Object> result = new HashMap<>();
        String errorMessage = "";
        // Tratamiento de la licencia
        String licenseError = "";
        boolean licensed = false;
        boolean licenseValid = false;
        boolean licenseHasError = false;
        boolean evaluation = false;
        boolean expired = false;

        PluginLicense pluginLicense = null;

        if (licenseManager.getLicense().isDefined()) {
            pluginLicense = licenseManager.getLicense().get();
            LOG.debug("Plugin license found. Description: " + pluginLicense.getDescription());
            licensed = true;
            evaluation = pluginLicense.isEvaluation();
            expired = pluginLicense.isMaintenanceExpired();

            if (pluginLicense.getError().isDefined()) {
                licenseError = ((LicenseError) pluginLicense.getError().get()).name();
                LOG.debug("Plugin license error: " + licenseError);
                licenseHasError = true;
            } else {
                LOG.debug("Plugin license is valid. ");
                licenseValid = true;
                try {
                    result = generateReportObjects(issue);
                } catch (SearchException | GenericEntityException | EntityNotFoundException | NullPointerException se) {
                    errorMessage = se.getMessage();
                    LOG.debug("ERROR during plugin execution: " + errorMessage);
                    LOG.debug(se);
                }
                context.put("issue", result);
                context.put("errorMessage", errorMessage);
            }
        } else {
            LOG.debug("Plugin unlicensed. ");
        }

        LOG.debug("Plugin license info: "
                + "Licensed (" + licensed + "), "
                + "Valid (" + licenseValid + "), "
                + "Error (" + licenseHasError + "), "
                + "Evaluation (" + evaluation + "), "
                + "Expired (" + expired + ")");

        context.put("licensed", licensed);
        context.put("licenseHasError", licenseHasError);
        context.put("licenseIsValid", licenseValid);
        context.put("licenseError", licenseError);
        context.put("pluginLicense", pluginLicense);

        return context;
    }

    /**
     * Genera el objeto report que contiene los datos estadísticos de la incidencia.
     *
     * @param issue incidencia sobre la que obtener los datos
     * @return mapa con los datos obtenidos
     * @throws SearchException en caso de error
     * @throws GenericEntityException en caso de error
     * @throws EntityNotFoundException en caso de error
     */
    @SuppressWarnings("unchecked")
    public final Map<String, Object> generateReportObjects(final Issue issue)
            throws SearchException, GenericEntityException, EntityNotFoundException {
        LOG.debug("Generating report for issue " + issue.getKey());

        final Locale locale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
        final NumberFormat percentage = FormatUtils.getPercentage();
        final Collection<ApplicationUser> users = ComponentAccessor.getUserManager().getAllApplicationUsers();

        final Calendar calendar = Calendar.getInstance();
        final Date actualDate = calendar.getTime();
        calendar.set(2000, 1, 1);
        final Date minimumDate = calendar.getTime();

        final Map<String, Object> result = new HashMap<>();
        result.put("object", issue);

        final AvatarService avatarService = ComponentAccessor.getAvatarService();

        // Obtenemos los worklogs de la incidencia completo.
        final Issue[] issues = new Issue[] {issue};
        final Worklog[] issueWorklogs = IssueUtil.getIssuesWorklogs(issues, ComponentAccessor.getWorklogManager());

        // Obtenemos los valores totales de estimado, invertido, restante.
        LOG.debug("Number of issues: " + issues.length);
        result.put("totalissues", issues.length);
        final Long[] totalValues = IssueUtil.getTotalIssueTime(issues);
        final List<Map<String, Object>> list = new ArrayList<>();

        Long totalUnknown = totalValues[TimeIndex.TIMESPENT];

        // Obtenemos las estadisticas por usuario.
        final Map<String, Object> worklogTimespent = IssueUtil.getTimespentFromWorklogs(issueWorklogs, minimumDate,
                actualDate, ComponentAccessor.getUserManager(), null);
        final Map<String, Long> timespent = (Map<String, Long>) worklogTimespent.get("users");

        for (Map.Entry<String, Long> entry : timespent.entrySet()) {
            LOG.debug(" User " + entry.getKey() + " has worklogs on this issue with timespent = "
                    + entry.getValue());
        }

        // Por cada usuario se crea un unico mapa con los datos del informe
        // (estimado, invertido, restante, porcentaje, tiempo invertido y porcentaje invertido).
        for (final ApplicationUser userObject : users) {
            final Map<String, Object> userTimes = new HashMap<>();
            userTimes.put("object", userObject);

            // Obtenemos los valores de la incidencia para el usuario.
            final Long[] stats = IssueUtil.getTotalIssueTime(issues, userObject);

            final Long usersTotalEstimate = stats[0];
            Long usersInvested = timespent.get(userObject.getName());

            final Long usersTotalLeft = stats[1];

            // Porcentaje invertido de la incidencia.
            if (usersInvested == null) {
                usersInvested = 0L;
            }

            double ratio = 0D;

            if (totalValues[TimeIndex.TIMESPENT] != 0) {
                ratio = usersInvested.doubleValue() / totalValues[TimeIndex.TIMESPENT].doubleValue();
            }

            // Añadimos los valores al report del usuario.
            userTimes.put("timespent", ComponentAccessor.getJiraDurationUtils()
                    .getShortFormattedDuration(usersInvested, locale));
            userTimes.put("percent", percentage.format(ratio));
            userTimes.put("avatar", avatarService.getAvatarUrlNoPermCheck(
                    userObject.getName(), Avatar.Size.MEDIUM));

            // Solo se añade al objeto de usuarios si al menos posee uno de los valores distinto a cero.
            if (usersInvested != 0L || usersTotalEstimate != 0L || usersTotalLeft != 0L) {
                list.add(userTimes);
                LOG.debug("User " + userObject.getName() + " - Estimated/timespent/remaining: "
                        + usersTotalEstimate + "/" + usersInvested + "/" + usersTotalLeft);
                totalUnknown = totalUnknown - usersInvested;
            }

        }

        // Obtenemos el porcentaje de tiempo del que no se sabe el usuario.
        double unknownRatio = 0D;

        if (totalValues[TimeIndex.TIMESPENT] != 0) {
            unknownRatio = totalUnknown.doubleValue() / totalValues[TimeIndex.TIMESPENT].doubleValue();
        }

        LOG.debug(" Unknown user - timespent: " + totalUnknown);

        // Si hay tiempo de usuario desconocido, ese tiempo se añade como
        // usuario desconocido con su tiempo y porcentaje.
        if (totalUnknown != 0L) {
            final Map<String, Object> data = new HashMap<>();
            data.put("timespent", ComponentAccessor.getJiraDurationUtils().getShortFormattedDuration(totalUnknown,
                    locale));
            data.put("percent", percentage.format(unknownRatio));
            result.put("unknownUser", data);
        }

        // Ordenar mapas en la lista

        LOG.debug("Now we have to order the user objects...");

        Collections.sort(list, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> user1, Map<String, Object> user2) {
                final String porc1 = (String) user1.get("percent");
                final String porc2 = (String) user2.get("percent");

                int percent1 = 0;
                int percent2 = 0;

                try {
                    percent1 = Integer.parseInt(porc1.substring(0, porc1.indexOf('%')));
                    percent2 = Integer.parseInt(porc2.substring(0, porc2.indexOf('%')));
                } catch (NumberFormatException nfe) {
                    LOG.debug("Error ordering issues: (" + porc1 + ") vs (" + porc2 + ")");
                    LOG.debug(nfe);
                    // en caso de error en el formato, percent1 y percent2 se
                    // quedan a 0.
                }

                final int comparison = percent2 - percent1;
                // percent2 es mayor, if pct1=0 y pct2=75 -> comp>0 -> va a continuación

                LOG.trace("Comparing users: " + ((ApplicationUser) user1.get("object")).getName() + " (" + percent1 + ") - "
                        + ((ApplicationUser) user2.get("object")).getName() + "(" + percent2 + ") = comparison = "
                        + comparison);
                return comparison;
            }
        });

        LOG.debug("User objects ordered.");

        result.put("users", list);

        return result;
    }

}
