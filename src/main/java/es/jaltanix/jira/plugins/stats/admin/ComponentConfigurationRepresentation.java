/*
 * Holds one component's time-tracking settings, a component id and an hours count, which JAXB
 * reads and writes field by field as the request and response body of the component endpoints in
 * the REST resource.
 */
package es.jaltanix.jira.plugins.stats.admin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Componente POJO
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class ComponentConfigurationRepresentation {

   /**
    * Both fields are primitives, so an absent element or a setting the resource never stored
    * leaves the value at zero.
    */
   @XmlElement
   private long componentId;

   @XmlElement
   private int hours;

   /**
    * @return componentId
    */
   public long getComponentId() {
      return componentId;
   }

   /**
    * @param componentId new component id
    */
   public void setComponentId(final long componentId) {
      this.componentId = componentId;
   }

   /**
    * @return horas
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

}
