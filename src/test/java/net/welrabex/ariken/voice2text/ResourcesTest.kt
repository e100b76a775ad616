/*
 * Checks every field of R against the compiled resources by id, with R's nested classes supplying
 * the type name.
 */
package net.welrabex.ariken.voice2text

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    /** The hand-written R.java and the compiled resource table agree on every id. */
    @Test fun everyIdInRJavaNamesItsOwnResource() {
        val res = ApplicationProvider.getApplicationContext<Voice2TextApp>().resources
        val fields = R::class.java.declaredClasses.flatMap { type -> type.declaredFields.map { type.simpleName to it } }
        for ((type, field) in fields) {
            val id = field.getInt(null)
            // Dots in entry names become underscores to match the R field names.
            assertEquals("$type/${field.name}", res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'))
        }
        // The total is fixed, so adding or removing a resource means changing 75.
        assertEquals(75, fields.size)
    }
}
