/*
 * Holds the currently chosen coverage-tree node as a JGoodies bean so that listeners can observe
 * changes to it. setNode does not assign the field itself. It passes the new node to a
 * BeanPropertyChanger, whose fire callback forwards the old and new values to the Model's
 * firePropertyChange under the Node property.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.BeanPropertyChanger;
import com.melsato.amplicons.view.computation.coverage.Node;
import com.jgoodies.binding.beans.Model;

public class CoverageNodeBean extends Model {

    public enum Property {
        Node
    }

    private Node node;
    private final BeanPropertyChanger<Property> changer;

    public CoverageNodeBean(final Node node) {
        this.node = node;
        changer = new BeanPropertyChanger<Property>(this) {

            @Override
            protected void fire(final Property propertyEnum, final String property, final Object oldValue, final Object newValue) {
                CoverageNodeBean.this.firePropertyChange(property, oldValue, newValue);
            }
        };
    }

    public Node getNode() {
        return node;
    }

    public void setNode(final Node node) {
        changer.change(Property.Node, node);
    }
}
