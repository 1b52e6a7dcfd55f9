/*
 * Converts custom field group responses into models. A group keeps its id and name, gets order 0
 * when none is sent, takes its timing as an upper-cased CustomFieldGroupType name, and wraps one
 * converted CustomField. Converting the field walks its component wrappers in the order received,
 * builds their checkbox and text parts, and keeps only the enabled wrappers.
 */
package run.flare.dash.app.data.converter

import run.flare.dash.app.data.model.CheckboxComponent
import run.flare.dash.app.data.model.ComponentWrapper
import run.flare.dash.app.data.model.CustomField
import run.flare.dash.app.data.model.CustomFieldGroup
import run.flare.dash.app.data.model.CustomFieldGroupType
import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.data.model.TextComponent
import run.flare.dash.app.data.remote.response.CustomFieldGroupResponse
import run.flare.dash.app.data.remote.response.CustomFieldResponse

object CustomFieldConverter {

    fun toCustomFieldGroup(response: CustomFieldGroupResponse): CustomFieldGroup {
        return CustomFieldGroup(
            response.id,
            response.name,
            response.order ?: 0,
            CustomFieldGroupType.valueOf(response.timing.toUpperCase()),
            toCustomField(response.custom_field)
        )
    }

    fun toCustomField(response: CustomFieldResponse): CustomField {
        val componentWrappers = mutableListOf<ComponentWrapper>()
        for (component in response.component_wrappers) {
            var checkboxComponent: CheckboxComponent? = null
            if (component.checkbox_component != null) {
                // Every checkbox property is copied one-to-one, keeping both its text value and
                // its checkbox value.
                val properties =
                    component.checkbox_component.properties.map {
                        CustomFieldProperty(
                            it.id,
                            it.label,
                            it.is_enabled,
                            it.text_value,
                            it.checkbox_value
                        )
                    }

                checkboxComponent = CheckboxComponent(
                    properties,
                    component.checkbox_component.is_multiple
                )
            }

            var textComponent: TextComponent? = null
            // A text component is made only when its property is present, so a missing text
            // component and one without a property both leave null here.
            if (component.text_component?.property != null) {
                // Text properties carry no checkbox value, so that slot is null.
                val property = CustomFieldProperty(
                    component.text_component.property.id,
                    component.text_component.property.label,
                    component.text_component.property.is_enabled,
                    component.text_component.property.text_value,
                    null
                )

                textComponent = TextComponent(
                    property,
                    component.text_component.required
                )
            }

            // Only wrappers whose is_enabled is exactly true are kept, and false or null drops
            // them, so wrappers flagged true, null and false leave one entry.
            if (component.is_enabled == true) {
                componentWrappers.add(
                    ComponentWrapper(
                        component.order,
                        component.title,
                        component.is_enabled,
                        checkboxComponent,
                        textComponent
                    )
                )
            }
        }

        return CustomField(
            response.is_enabled,
            componentWrappers
        )
    }
}
