package es.jaltanix.jira.plugins.stats.admin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Plugin configuration value object
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class ConfigurationRepresentation {

    @XmlElement
    private int hours;

    @XmlElement
    private String field;

    /**
     * @return hours
     */
    public int getHours() {
        return hours;
    }

    /**
     * @param hours new hours value
     */
    public void setHours(final int hours) {
        this.hours = hours;
    }

    /**
     * @return field
     */
    public String getField() {
        return field;
    }

    /**
     * @param field new field value
     */
    public void setField(final String field) {
        this.field = field;
    }

}
