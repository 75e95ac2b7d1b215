/*
 * Builds lists of zones, security modules, scenes, heating programs and zone loads from a SAX
 * parse of a system XML document. For a record element, startElement appends a blank object to its
 * list, sets currentSection and increments currentIndex; for any other element it picks a field
 * code for the text that follows. characters then writes each text chunk into the newest record of
 * the current section. It adds each chunk to what earlier chunks stored, because SAX may split one
 * element's text over several calls. endElement clears the field code and the time buffer, and
 * closing a list container resets currentIndex, so the lists are complete only once the parse has
 * ended.
 */
package uk.co.pelverex.heatapp.comms2;

import android.util.Log;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.pelverex.heatapp.comms.zone.Scene;
import uk.co.pelverex.heatapp.comms.zone.SecurityModule;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.programs.ProgramDay;
import uk.co.pelverex.heatapp.programs.ProgramSync;

public class SystemXmlHandler extends DefaultHandler
{
    /**
     * Records are kept in document order, and characters only ever edits the entry at currentIndex
     * - 1 of the list for the current section.
     */
    private LinkedList<Zone> zones;
    private LinkedList<SecurityModule> securityModules;
    private LinkedList<Scene> scenes;
    /**
     * Zone-load records reuse Zone but are filled from their own field codes, 29 and 30, not from
     * the zone codes 1 and 2.
     */
    private LinkedList<Zone> zoneLoads;
    private LinkedList<ProgramSync> heatingPrograms;
    /**
     * Section code: 1 zones, 2 security modules, 3 scenes, 4 heating programs, 5 zone loads; set
     * when a record element opens and kept until another record opens.
     */
    private int currentSection;
    /**
     * Field code for the text being read: 0 inside a record element itself, -1 for unknown
     * elements and after any element closes, 1 to 30 for known fields; characters acts only on
     * codes above 0.
     */
    private int currentField;
    /**
     * Count of records opened since the last list container closed, used as a 1-based position in
     * the current list; it points at the newest record only while a list's records all sit in one
     * container and no record of another kind opens before that container closes.
     */
    private int currentIndex;
    /**
     * Gathers split chunks of an eight-character time value; endElement empties it, so each time
     * field starts from nothing.
     */
    private String textBuffer = "";
    
    public LinkedList<ProgramSync> getHeatingPrograms() {
		return heatingPrograms;
	}

	/**
	 * Turns "HH:MM..." into minutes since midnight and ignores anything after the minutes, so
	 * "07:45:00" gives 7 * 60 + 45 = 465. Text with fewer than two colon-separated parts throws
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	private int parseTime(String hm) {
    	String[] values = hm.split(":");
    	int horas = Integer.parseInt(values[0]);
    	int minutos = Integer.parseInt(values[1]);
    	int total = horas * 60 + minutos;
    	return total;
    }
    
    /**
     * Reads a temperature by keeping only the digits, so "21ºC" gives 21. Text starting with OFF
     * is logged and gives 0, as does text with no digits at all. Signs and decimal points are
     * stripped as well, so "-5" gives 5 and "20.5" gives 205.
     */
    private int parseTemperature(String s){
    	if (s.startsWith("OFF")) {
    		Log.e("ParseXMLHandler", "Recibido valor no válido de temperatura: OFF. El valor debe ser numérico");
    		return 0; //TODO No se si esto esta bien...
    	} else {
    		String digits = s.replaceAll("[\\D]", ""); // Coge solo los digitos
    		// Si sale vacio devuelve 0
    		if (digits != null && !digits.equals(""))
    			return Integer.parseInt(digits);
    		
    		return 0;
    	}
    }
    
	/**
	 * The lists start empty and nothing clears them, so parsing a second document with the same
	 * instance appends to the first document's records.
	 */
	public SystemXmlHandler()
	{
	    zones = new LinkedList<>();
	    zoneLoads = new LinkedList<>();
	    securityModules = new LinkedList<>();
	    scenes = new LinkedList<>();
	    heatingPrograms = new LinkedList<>();
	}
	
    @Override
    public void startDocument()
    {
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Holds only this chunk; one element's content can arrive over several calls.
        String value = new String(ch, start, length);
        
        // Skips the text of record elements, unknown tags and the whitespace between elements,
        // since all of these leave the field code at 0 or -1.
        if (currentField > 0)
        {
        	// Zones
        	if (currentSection == 1) {
                // currentIndex is 0 before the first record of a list opens, so text there is
                // ignored rather than read from position -1.
                if (currentIndex > 0) {
                    Zone z = zones.get(currentIndex - 1);
                    
                    switch (currentField)
                    {
                    	// A stored 0 means nothing has arrived yet; if the digits come in chunks
                    	// such as "12" then "3", the identifier becomes 12 and then "12" + "3" =
                    	// 123. A chunk holding whitespace or other non-digits makes
                    	// Integer.parseInt throw NumberFormatException.
                    	case 1:
                    	{
                    		if (z.getIdentifier() == 0)
                    			z.setIdentifier(Integer.parseInt(value));
                    		else
                    			z.setIdentifier(Integer.parseInt(String.valueOf(z.getIdentifier()) + value));
                    		break;
                    	}
                    	// The name starts as null, so the first chunk is stored as it is and later
                    	// chunks are appended.
                    	case 2:
                    	{
                    		if (z.getName() == null)
                    			z.setName(value);
                    		else
                    			z.setName(z.getName() + value);
                    		break;
                    	}
                    }
                }
        	}
        	
        	// Security modules
            if (currentSection == 2) {
                if (currentIndex > 0) {
                    SecurityModule sm = securityModules.get(currentIndex - 1);

                    // A code from another section, such as identifier (1) inside a security
                    // module, matches no case here, and its text is dropped.
                    switch (currentField) {
                    	case 3: { // Type
                    		if (sm.getModuleType()==0)
                    			sm.setModuleType(Integer.parseInt(value));
                    		else
                    			sm.setModuleType(Integer.parseInt(String.valueOf(sm.getModuleType()) + value));
                    		break;
                    	}
                    	// Fills the placeholder Zone created along with the module, so only the
                    	// zone's identifier is known here, not its name.
                    	case 4: { // Associated zone id
                    		if (sm.getZone().getIdentifier() == 0)
                    			sm.getZone().setIdentifier(Integer.parseInt(value));
                    		else {
                    			String tmp = String.valueOf(sm.getZone().getIdentifier()) + value;
                    			sm.getZone().setIdentifier(Integer.parseInt(tmp));
                    		}
                    		break;
                    	}
                    	case 5: { // Sensor name
                    		if (sm.getName() == null)
                    			sm.setName(value);
                    		else
                    			sm.setName(sm.getName() + value);
                    		break;
                    	}
                    }
                }
            }
            
        	// Scenes
            if (currentSection == 3) {
                if (currentIndex > 0) {
                    Scene scene = scenes.get(currentIndex - 1);

                    switch (currentField) {
                    	// Follows the same chunk-joining rule as zone identifiers, with 0 as the
                    	// empty marker.
                    	case 6: { // Scene id
                    		if (scene.getSceneIndex() == 0)
                    			scene.setSceneIndex(Integer.parseInt(value));
                    		else
                    			scene.setSceneIndex(Integer.parseInt(String.valueOf(scene.getSceneIndex()) + value));
                    		break;
                    	}
                    	case 7: { // Scene name
                    		if (scene.getName() == null)
                    			scene.setName(value);
                    		else
                    			scene.setName(scene.getName() + value);
                    		break;
                    	}
                    }
                }
            }
            
            // Heating programs
            if (currentSection == 4) {
                if (currentIndex > 0) {
                	ProgramSync ps = heatingPrograms.get(currentIndex - 1);
                	// Every block field below writes into this one ProgramDay, so a heatingprogram
                	// record holds a single dayOfWeek with up to six time blocks.
                	ProgramDay state = ps.state;

                    switch (currentField) {
                    	case 8: { // Zone 
                    		if (ps.getZone() == 0)
                    			ps.setZone(Integer.parseInt(value));
                    		else
                    			ps.setZone(Integer.parseInt(String.valueOf(ps.getZone()) + value));
                    		break;
                    	}
                    	case 9: { // Status
                    		if (ps.getStatus() == 0)
                    			ps.setStatus(Integer.parseInt(value));
                    		else
                    			ps.setStatus(Integer.parseInt(String.valueOf(ps.getStatus()) + value));
                    		break;
                    	}
                    	case 10: { // Day of week
                    		// Here -1, not 0, marks the field as empty, so a first chunk of "0" is
                    		// kept as day 0 and any later chunk is joined to it.
                    		if (state.dayOfWeek == -1)
                    			state.dayOfWeek = Integer.parseInt(value);
                    		else {
                    			String tmp = String.valueOf(state.dayOfWeek) + value;
                    			state.dayOfWeek = Integer.parseInt(tmp);
                    		}
                    		break;
                    	}
                    	case 11: { // Block 1 init
                    		// A time must total exactly eight characters, such as "06:30:00". A
                    		// whole chunk of that length is parsed at once, while shorter chunks
                    		// build up in textBuffer and are parsed when the total reaches eight.
                    		// A value of any other total length leaves the field unchanged.
                    		if (value.length() == 8)
                    			// Correlativas
                    			state.block1Init = parseTime(value);
                    		else {
                    			// El valor no llega completo. Vamos a concatenar
                    			// valores a ver si logra completar lo correcto
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				state.block1Init = parseTime(textBuffer);
                    			}
                    		}
                    		break;
                    	}
                    	case 12: { // Block 1 finish
                    		if (value.length() == 8) {
                    			int finish = parseTime(value);
                    			// Correlativas
                    			
                    			// TODO Significado de 24 aqui...
                    			if (finish == 0)
                    				finish = 1440; // Los 24 aqui son los 00
                    			
                    			state.block1Finish = finish;
                    		} else {
                    			// Split chunks go through the same buffer, and the same 0-to-1440
                    			// step applies once eight characters are in.
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				int finish = parseTime(textBuffer);
                        			
                                    // Correlativas
                        			// TODO Significado de 24 aqui...
                        			if (finish == 0)
                        				finish = 1440; // Los 24 aqui son los 00
                        			
                                    state.block1Finish = finish;
                    			}
                    		}
                    		break;
                    	}
                    	case 13: { // Block 1 command
                    		// -1 marks the command as empty; a value split as "2" then "1ºC" is
                    		// stored as 2 and then as parseTemperature("21ºC") = 21.
                    		if (state.block1Command == -1)
                    			state.block1Command = parseTemperature(value);
                    		else {
                    			String tmp = String.valueOf(state.block1Command) + value;
                    			state.block1Command = parseTemperature(tmp);
                    		}
                    		break;
                    	}
                    	// Blocks 2 to 6 repeat block 1's handling: init becomes minutes, finish
                    	// maps 0 to 1440, and command goes through parseTemperature.
                    	case 14: { // Block 2 init
                    		if (value.length() == 8) 
                    			state.block2Init = parseTime(value);
                    		else {
                    		    textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				state.block2Init = parseTime(textBuffer);
                    			}
                    		}
                    		break;
                    	}
                    	case 15: { // Block 2 finish
                    		if (value.length() == 8) {
                    			int finish = parseTime(value);
                    			
                    			// TODO Significado de 24 aqui...
                    			if (finish == 0)
                    				finish = 1440; // Los 24 aqui son los 00
                    			
                    			state.block2Finish = finish;
                    		}
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				int finish = parseTime(textBuffer);
                    				
                    				// TODO Significado de 24 aqui...
                        			if (finish == 0)
                        				finish = 1440; // Los 24 aqui son los 00
                        			
                    				state.block2Finish = finish;
                    			}
                    		}
                    		break;
                    	}
                    	case 16: { // Block 2 command
                    		if (state.block2Command == -1)
                    			state.block2Command = parseTemperature(value);
                    		else {
                    			String tmp = String.valueOf(state.block2Command) + value;
                    			state.block2Command = parseTemperature(tmp);
                    		}
                    		break;
                    	}
                    	case 17: { // Block 3 init
                    		if (value.length() == 8)
                    			state.block3Init = parseTime(value);
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				state.block3Init = parseTime(textBuffer);
                    			}
                    		}
                    		break;
                    	}
                    	case 18: { // Block 3 finish
                    		if (value.length() == 8) {
                                int finish = parseTime(value);
                    			// TODO Significado de 24 aqui...
                                if (finish == 0)
                                    finish = 1440; // Los 24 aqui son los 00
                                state.block3Finish = finish;
                            }
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				int finish = parseTime(textBuffer);
                                    // TODO Significado de 24 aqui...
                                    if (finish == 0)
                                        finish = 1440; // Los 24 aqui son los 00
                                    state.block3Finish = finish;
                    			}
                    		}
                    		break;
                    	}
                    	case 19: { // Block 3 command
                    		if (state.block3Command == -1)
                    			state.block3Command = parseTemperature(value);
                    		else {
                    			String tmp = String.valueOf(state.block3Command) + value;
                    			state.block3Command = parseTemperature(tmp);
                    		}
                    		break;
                    	}
                    	case 20: { // Block 4 init
                    		if (value.length() == 8)
                    			state.block4Init = parseTime(value);
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				state.block4Init = parseTime(textBuffer);
                    			}
                    		}
                    		break;
                    	}
                    	case 21: { // Block 4 finish
                    		if (value.length() == 8) {
                    		    int finish = parseTime(value);
                                // TODO Significado de 24 aqui...
                                if (finish == 0)
                                    finish = 1440; // Los 24 aqui son los 00
                                state.block4Finish = finish;
                    		}
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				int finish = parseTime(textBuffer);
                                    // TODO Significado de 24 aqui...
                                    if (finish == 0)
                                        finish = 1440; // Los 24 aqui son los 00
                                    state.block4Finish = finish;
                    			}
                    		}
                    		break;
                    	}
                    	case 22: { // Block 4 command
                    		if (state.block4Command == -1)
                    			state.block4Command = parseTemperature(value);
                    		else {
                    			String tmp = String.valueOf(state.block4Command) + value;
                    			state.block4Command = parseTemperature(tmp);
                    		}
                    		break;
                    	}
                    	case 23: { // Block 5 init
                    		if (value.length() == 8)
                    			state.block5Init = parseTime(value);
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				state.block5Init = parseTime(textBuffer);
                    			}
                    		}
                    		break;
                    	}
                    	case 24: { // Block 5 finish
                    		if (value.length() == 8) {
                    			int finish = parseTime(value);
        						// TODO Significado de 24 aqui...
        						if (finish == 0)
        							finish = 1440; // Los 24 aqui son los 00
        						
        						state.block5Finish = finish;
                    		}
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				int finish = parseTime(textBuffer);
        							// TODO Significado de 24 aqui...
        							if (finish == 0)
        								finish = 1440; // Los 24 aqui son los 00
        							
        							state.block5Finish = finish;
                    			}
                    		}
                    		break;
                    	}
                    	case 25: { // Block 5 command
                    		if (state.block5Command == -1)
                    			state.block5Command = parseTemperature(value);
                    		else {
                    			String tmp = String.valueOf(state.block5Command) + value;
                    			state.block5Command = parseTemperature(tmp);
                    		}
                    		break;
                    	}
                    	case 26: { // Block 6 init
                    		if (value.length() == 8)
                    			state.block6Init = parseTime(value);
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				state.block6Init = parseTime(textBuffer);
                    			}
                    		}
                    		break;
                    	}
                    	case 27: { // Block 6 finish
                    		if (value.length() == 8) {
                    			int finish = parseTime(value); 
        						// TODO Significado de 24 aqui...
        						if (finish == 0)
        							finish = 1440; // Los 24 aqui son los 00
        						
        						state.block6Finish = finish;
                    		}
                    		else {
                    			textBuffer += value;
                    			if (textBuffer.length() == 8) {
                    				// Ahora si lo tenemos
                    				int finish = parseTime(textBuffer);
        							// TODO Significado de 24 aqui...
        							if (finish == 0)
        								finish = 1440; // Los 24 aqui son los 00
        							
        							state.block6Finish = finish;
                    			}
                    		}
                    		break;
                    	}
                    	case 28: { // Block 6 command
                    		if (state.block6Command == -1)
                    			state.block6Command = parseTemperature(value);
                    		else {
                    			String tmp = String.valueOf(state.block6Command) + value;
                    			state.block6Command = parseTemperature(tmp);
                    		}
                    		break;
                    	}
                    }
                }
            }
            
            // Zone loads
            if (currentSection == 5) {
                if (currentIndex > 0) {
                    // zoneloadidentifier and zoneloadname feed this section, so identifier and
                    // zonename elements inside a zoneload are ignored.
                    Zone zl = this.zoneLoads.get(currentIndex - 1);
                    
                    switch (currentField)
                    {
                    	case 29: // Identifier
                    		if (zl.getIdentifier() == 0)
                    			zl.setIdentifier(Integer.parseInt(value));
                    		else
                    			zl.setIdentifier(Integer.parseInt(String.valueOf(zl.getIdentifier()) + value));
                    		break;
                    	case 30: // Zone load name
                    		if (zl.getName() == null)
                    			zl.setName(value);
                    		else
                    			zl.setName(zl.getName() + value);
                    		break;
                    }
                }
            }
        }
    }
    
    public LinkedList<Zone> getZoneLoads() {
		return zoneLoads;
	}

	public LinkedList<Zone> getZones()
    {
        return zones;
    }

    @Override
    public void endDocument()
    {
    }

    @Override
    public void endElement(String uri, String localName, String name)
    {
    	// Resetting the field code keeps the whitespace after a closing tag from being appended to
    	// a name or passed to Integer.parseInt, which would throw on it.
    	currentField = -1;
    	// Emptied here so the partial chunks of one time field never carry into the next field.
    	textBuffer = "";
        
        // Closing a list container restarts the record count, so the records of the next section
        // index their own list from its first position.
        if (name.equalsIgnoreCase("zones"))
        {
        	currentIndex = 0;
        }
        if(name.equalsIgnoreCase("securitymodules")){
        	currentIndex = 0;
        }
        if(name.equalsIgnoreCase("scenes")){
        	currentIndex = 0;
        }
        if(name.equalsIgnoreCase("heatingprograms")){
        	currentIndex = 0;
        }
        if (name.equalsIgnoreCase("zoneloads"))
        {
        	currentIndex = 0;
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        // Element names are matched on the qualified-name argument, ignoring case. Each record
        // element adds a blank record for characters to fill, and field code 0 keeps the record
        // element's own text out.
        if (name.equalsIgnoreCase("zone"))
        {
        	currentSection = 1;
        	currentField = 0;
            // Identifier 0 and a null name are the empty markers that characters checks before
            // joining chunks.
            zones.add(new Zone(0, null));
            currentIndex++;
        }
        else if (name.equalsIgnoreCase("securitymodule")) {
        	currentSection = 2;
        	currentField = 0;
        	// The nested Zone receives the associatedzoneid value; the module's type and name
        	// start at 0 and null.
        	securityModules.add(new SecurityModule(0, null, 0, new Zone(0, null)));
            currentIndex++;
        }
        else if (name.equalsIgnoreCase("scene")) {
        	currentSection = 3;
        	currentField = 0;
        	scenes.add(new Scene(0L,0,0,null));
            currentIndex++;
        }
        else if (name.equalsIgnoreCase("heatingprogram")) {
        	currentSection = 4;
        	currentField = 0;
        	// Zone and status start at 0, the empty marker that characters checks for those two
        	// fields.
        	ProgramSync ps = new ProgramSync(0, 0, 0, 0, new ProgramDay());
        	heatingPrograms.add(ps);
        	currentIndex++;
        }
        else if (name.equalsIgnoreCase("zoneload"))
        {
        	currentSection = 5;
        	currentField = 0;
            zoneLoads.add(new Zone(0, null));
            currentIndex++;
        }
        else {
        	// Set first, so that any element not named below ends up at -1 and its text is
        	// ignored.
        	currentField = -1;
            // Names map to codes 1 to 30 whatever the current section is; characters decides
            // whether a code applies to the record being filled.
            if (name.equalsIgnoreCase("identifier"))
            {
                currentField = 1;
            }
            else if (name.equalsIgnoreCase("zonename"))
            {
                currentField = 2;
            }
            else if (name.equalsIgnoreCase("type")) {
            	currentField = 3;
            }
            else if (name.equalsIgnoreCase("associatedzoneid")) {
            	currentField = 4;
            }
            else if(name.equalsIgnoreCase("sensorname")) {
            	currentField = 5;
            }
            else if(name.equalsIgnoreCase("sceneidentifier")) {
            	currentField = 6;
            }
            else if(name.equalsIgnoreCase("scenename")) {
            	currentField = 7;
            }
            else if(name.equalsIgnoreCase("associatedheatingzoneid")) {
            	currentField = 8;
            }
            else if(name.equalsIgnoreCase("heatingprogramstatus")) {
            	currentField = 9;
            }
            else if(name.equalsIgnoreCase("dayofweek")) {
            	currentField = 10;
            }
            else if(name.equalsIgnoreCase("block1init")) {
            	currentField = 11;
            }
            else if(name.equalsIgnoreCase("block1finish")) {
            	currentField = 12;
            }
            else if(name.equalsIgnoreCase("block1command")) {
            	currentField = 13;
            }
            else if(name.equalsIgnoreCase("block2init")){
            	currentField = 14;
            }
            else if(name.equalsIgnoreCase("block2finish")){
            	currentField = 15;
            }
            else if(name.equalsIgnoreCase("block2command")) {
            	currentField = 16;
            }
            else if(name.equalsIgnoreCase("block3init")) {
            	currentField = 17;
            }
            else if(name.equalsIgnoreCase("block3finish")) {
            	currentField = 18;
            }
            else if(name.equalsIgnoreCase("block3command")) {
            	currentField = 19;
            }
            else if(name.equalsIgnoreCase("block4init")){
            	currentField = 20;
            }
            else if(name.equalsIgnoreCase("block4finish")) {
            	currentField = 21;
            }
            else if(name.equalsIgnoreCase("block4command")) {
            	currentField = 22;
            }
            else if(name.equalsIgnoreCase("block5init")) {
            	currentField = 23;
            }
            else if(name.equalsIgnoreCase("block5finish")) {
            	currentField = 24;
            }
            else if(name.equalsIgnoreCase("block5command")){
            	currentField = 25;
            }
            else if(name.equalsIgnoreCase("block6init")) {
            	currentField = 26;
            }
            else if(name.equalsIgnoreCase("block6finish")) {
            	currentField = 27;
            }
            else if(name.equalsIgnoreCase("block6command")) {
            	currentField = 28;
            }
            else if(name.equalsIgnoreCase("zoneloadidentifier")) {
            	currentField = 29;
            }
            else if(name.equalsIgnoreCase("zoneloadname")) {
            	currentField = 30;
            }
        }
        super.startElement(uri, localName, name, atts);
    }

}
