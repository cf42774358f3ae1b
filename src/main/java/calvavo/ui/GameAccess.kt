/*
 * Reaches members of the game's UI objects that the API does not expose, by name, through
 * java.lang.reflect. Methods and fields are looked up on the object's class and its superclasses
 * and made accessible; fields come back as FieldSlots that remember the object they were found on.
 */
package calvavo.ui

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

object GameAccess {

    /**
     * One field found on [owner]; get and set take the instance to read, so a slot found on one
     * object can be read on another of the same class.
     */
    class FieldSlot(private val javaField: Field, val owner: Any?) {
        val name: String get() = javaField.name
        val type: Class<*> get() = javaField.type

        @get:JvmName("isStaticField")
        val isStatic: Boolean get() = Modifier.isStatic(javaField.modifiers)

        fun isStatic(): Boolean = isStatic

        fun get(instance: Any?): Any? = javaField.get(instance)

        @Suppress("UNCHECKED_CAST")
        @JvmName("getAs")
        fun <T> get(instance: Any?): T? = javaField.get(instance) as T?

        fun set(instance: Any?, value: Any?) = javaField.set(instance, value)
    }

    /**
     * One method found by name; types are its parameter types.
     */
    class MethodSlot(private val method: Method) {
        val types: List<Class<*>> get() = method.parameterTypes.toList()

        fun invoke(instance: Any?, vararg args: Any?): Any? = method.invoke(instance, *args)
    }

    private fun hierarchy(type: Class<*>): Sequence<Class<*>> = generateSequence(type) { it.superclass }

    /**
     * Calls the method [name] taking args.size parameters. With no method of that name and no
     * args, the field of that name is read instead.
     */
    fun invoke(instance: Any, name: String, vararg args: Any?): Any? {
        val method = getMethodsMatching(instance, name, args.size).firstOrNull()
        if (method != null) return method.invoke(instance, *args)
        val field = getFieldsMatching(instance, name, includeInherited = true, includeProgrammaticName = true)
            .firstOrNull { !it.isStatic }
        require(field != null && args.isEmpty()) { "No member $name on ${instance.javaClass.name}" }
        return field.get(instance)
    }

    /**
     * The public and declared methods named [name] of the instance's class and superclasses,
     * limited to [parameterCount] parameters when given. A Class instance stands for that class,
     * so its static methods can be called.
     */
    fun getMethodsMatching(instance: Any, name: String, parameterCount: Int? = null): List<MethodSlot> =
        (instance as? Class<*> ?: instance.javaClass).let { type -> type.methods.asSequence() + hierarchy(type).flatMap { it.declaredMethods.asSequence() } }
            .filter { it.name == name && (parameterCount == null || it.parameterCount == parameterCount) }
            .distinctBy { it.parameterTypes.toList() }
            .onEach { runCatching { it.isAccessible = true } }
            .map(::MethodSlot)
            .toList()

    @JvmName("methodsMatching")
    fun Any.getMethodsMatching(name: String, parameterCount: Int? = null): List<MethodSlot> =
        getMethodsMatching(this, name, parameterCount)

    /**
     * The fields of the instance's class (and its superclasses with includeInherited or
     * includeSuper) whose name is [name] and whose declared type fits [type] and [assignableTo],
     * when given. isStatic null keeps both kinds. Compiler-generated fields such as this$0 are
     * kept only with includeProgrammaticName.
     */
    fun getFieldsMatching(
        instance: Any,
        name: String? = null,
        type: Class<*>? = null,
        assignableTo: Class<*>? = null,
        includeInherited: Boolean = false,
        includeProgrammaticName: Boolean = false,
        isStatic: Boolean? = null,
        includeSuper: Boolean = false,
    ): List<FieldSlot> {
        val classes = if (includeInherited || includeSuper) hierarchy(instance.javaClass) else sequenceOf(instance.javaClass)
        return classes.flatMap { it.declaredFields.asSequence() }
            .filter { name == null || it.name == name }
            .filter { type == null || type.isAssignableFrom(it.type) }
            .filter { assignableTo == null || assignableTo.isAssignableFrom(it.type) }
            .filter { includeProgrammaticName || !it.isSynthetic }
            .filter { isStatic == null || Modifier.isStatic(it.modifiers) == isStatic }
            .onEach { runCatching { it.isAccessible = true } }
            .map { FieldSlot(it, instance) }
            .toList()
    }

    @JvmName("fieldsMatching")
    fun Any.getFieldsMatching(
        name: String? = null,
        type: Class<*>? = null,
        assignableTo: Class<*>? = null,
        includeInherited: Boolean = false,
        includeProgrammaticName: Boolean = false,
        isStatic: Boolean? = null,
        includeSuper: Boolean = false,
    ): List<FieldSlot> =
        getFieldsMatching(this, name, type, assignableTo, includeInherited, includeProgrammaticName, isStatic, includeSuper)

    /** Reads the slot on the object it was found on. */
    fun get(slot: FieldSlot): Any? = slot.get(slot.owner)

    fun getValue(slot: FieldSlot, instance: Any): Any? = slot.get(instance)
}
