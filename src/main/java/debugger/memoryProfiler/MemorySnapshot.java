/*
 * Reads a snapshot file of little-endian values into allocators; each allocator holds shared
 * contexts (totals per context name), a tree of contexts linked by index, and optionally
 * individual allocations. load reads the stored fields, then calls updateContexts on each
 * allocator to derive parent links, a TOTAL context, inclusive totals per shared name and the list
 * of roots. Later views such as contextsToEvents and getFullPath rely on those parent links being
 * set. Call stacks are not kept in memory: only their byte offset in the file is stored, and
 * getCallStack reads them again from the file.
 */
package debugger.memoryProfiler;

import debugger.CountedInputStream;
import debugger.DataInputStreamLE;
import debugger.profiler.Event;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 *  A memory snapshot loaded from a file, holding the allocators with their contexts and allocations.
 */
public class MemorySnapshot
{	
	String m_name = "";
	Allocator[] m_allocators;
	Info m_info; 

	
	/**
	 * Static, so a new value changes Context.getOverhead and getTotal for every loaded snapshot at
	 * once.
	 */
	static int s_allocationOverhead = 32;
	
		
	/**
	 * Stores the new overhead, then reruns updateContexts on each allocator of this snapshot;
	 * m_allocators must already be set.
	 */
	void setAllocationOverhead( int overhead )
	{
		s_allocationOverhead = overhead;
		for( int i=0; i<m_allocators.length; ++i)
			m_allocators[i].updateContexts();
	}
	

	
	static class Info
	{
		String m_fileName;
		String m_name;
		Date m_date;
	}
	



	static class Allocator
	{
		String m_name;
		int m_capacity;
	
		/**
		 * Contexts refer to one another only by index into this array, through m_childContexts and
		 * m_parentContext.
		 */
		Context[] m_contexts;
		/**
		 * One entry per context name; each Context.m_sharedContext is an index into this array.
		 */
		Context[] m_sharedContexts;
		Context[] m_inclusiveContexts;
		Context[] m_rootContexts;
	
		Allocation[] m_allocations;
		Context m_total;
	
	
		/**
		 * Must run after m_contexts and m_sharedContexts are filled. Parent links come only from
		 * child arrays, so a context that no other context lists as a child keeps parent -1 and
		 * becomes a root.
		 */
		void updateContexts()
		{
			m_total = new Context();
			m_total.m_name = "TOTAL";
			
			for( int i=0; i<m_contexts.length; ++i)
			{
				for( int k=0; k<m_contexts[i].m_childContexts.length; ++k)
				{
					// For example, if context 0 lists children [2, 5], contexts 2 and 5 both get
					// parent 0.
					m_contexts[ m_contexts[i].m_childContexts[k] ].m_parentContext = i;
				}
				
				m_total.m_allocationCount += m_contexts[i].m_allocationCount;
				m_total.m_usedMemory += m_contexts[i].m_usedMemory;
			}
	
		
			
			//
			// calculate inclusive contexts
			//
			m_inclusiveContexts = new Context[ m_sharedContexts.length ];
			for( int i=0; i<m_inclusiveContexts.length; ++i)
			{
				m_inclusiveContexts[i] = new Context();
				m_inclusiveContexts[i].m_name = m_sharedContexts[i].m_name;
				m_inclusiveContexts[i].m_peakMemory = -1;
			}
			
			// The flags make each context add its memory to a shared name at most once, even when
			// that name recurs on its ancestor chain. For example, with a chain A, B, A, the
			// leaf's bytes go once to A and once to B.
			boolean[] visitedSharedContext = new boolean[ m_sharedContexts.length ];			
			for( int i=0; i<m_contexts.length; ++i)
			{
				Context context = m_contexts[i]; 
			
				for( int k=0; k<visitedSharedContext.length; ++k)
					visitedSharedContext[k] = false;
				
				// Walks from the context up to its root, and ends only at a parent of -1.
				for( int index=i; true; index = m_contexts[index].m_parentContext )
				{
					int sharedContext = m_contexts[index].m_sharedContext;
					if( !visitedSharedContext[ sharedContext ] )
					{
						Context inclusive = m_inclusiveContexts[ sharedContext ];
						inclusive.m_allocationCount += context.m_allocationCount;
						inclusive.m_usedMemory += context.m_usedMemory;
						visitedSharedContext[ sharedContext ] = true;
					}
					
					if( m_contexts[index].m_parentContext == -1 )
						break;
				}
			}


			
			
			//
			// find all rootContexts  
			//
			Vector<Context> rootContexts = new Vector<Context>();
			for( int i=0; i<m_contexts.length; ++i)
			{
				if( m_contexts[i].m_parentContext == -1 )
				{
					rootContexts.add( m_contexts[i] );
				}
			}
			
			m_rootContexts = new Context[ rootContexts.size() ];
			System.arraycopy( rootContexts.toArray(), 0, m_rootContexts, 0, m_rootContexts.length );
		}
	
		
		//
		// converts all contexts to events for displaying as an image 
		//
		Vector contextsToEvents()
		{
			//
			// create one event per context
			//				
			Vector events = new Vector();
			for( int i=0; i<m_contexts.length; ++i)
			{
				Context context = m_contexts[i]; 
				
				ContextEvent event = new ContextEvent();
				event.m_name = context.m_name;
				event.m_depth = getDepth(context);
				event.m_begin = 0;
				event.m_end = 0;
				event.m_context = context;
				
				events.add( event );

				// Adds this context's total to its own event and to the event of every ancestor,
				// so each m_end becomes the subtree total. An ancestor's event must already be in
				// the vector, so each parent must come before its children in m_contexts.
				for( int index=i; index != -1; index = m_contexts[index].m_parentContext )
					((ContextEvent)events.get(index)).m_end += context.getTotal();
			}
			
			//
			// compute begin and end positions
			//
			for( int i=0; i<m_contexts.length; ++i)
			{
				Context context = m_contexts[i];
				Event event = (ContextEvent)events.get(i);
				
				// Contexts are handled in index order, so a parent's begin has already been
				// shifted when its children are laid out. They are placed side by side from that
				// begin. For example, with the parent at 0 and children totalling 10 and 30, the
				// children span [0,10] and [10,40].
				int pos = (int)event.m_begin;
				
				for( int k=0; k<context.m_childContexts.length; ++k)
				{
					Event childEvent = (ContextEvent)events.get( context.m_childContexts[k] );
					childEvent.m_begin += pos;
					childEvent.m_end += pos;
					pos += (int)childEvent.getDuration();
				}				
			}
			
			return events;
		}
	
	
	
		String getFullPath( int context )
		{
			return getFullPath(m_contexts[context]);
		}
		
		
		/**
		 * Prepends each ancestor's name, so a context with parents main and update gives
		 * "main/update/render".
		 */
		String getFullPath( Context context )
		{
			String name = context.m_name;
			for(; context.m_parentContext != -1;  )
			{
				name = m_contexts[ context.m_parentContext ].m_name + "/" + name;
				context = m_contexts[ context.m_parentContext ];
			}
			
			return name;
		}

		
		/**
		 * Counts the parent steps up to the root, so a root has depth 0.
		 */
		int getDepth( Context context )
		{
			int depth = 0;
			for(; context.m_parentContext != -1; ++depth )
				context = m_contexts[ context.m_parentContext ];
			
			return depth;
		}

		

		@Override
		public String toString()
		{
			return m_name;
		}

	}



	static class Context
	{
		String m_name;
		int m_sharedContext;
		int m_allocationCount;
		int m_usedMemory;
		int m_peakMemory;
	
		int[] m_childContexts;
		/**
		 * -1 means no parent; updateContexts sets the real index from the child arrays.
		 */
		int m_parentContext = -1;
		


		@Override
		public Context clone()
		{
			Context c = new Context();
			c.m_name = m_name;
			c.m_sharedContext = m_sharedContext;
			c.m_allocationCount = m_allocationCount;
			c.m_usedMemory = m_usedMemory;
			c.m_peakMemory = m_peakMemory;		
			
			if( m_childContexts != null )
			{
				c.m_childContexts = new int[ m_childContexts.length ];
				System.arraycopy( m_childContexts, 0, c.m_childContexts, 0, m_childContexts.length );
			}

			c.m_parentContext = m_parentContext;
			
			return c;
		}
		
		

		
		/**
		 * For example, 10 allocations at an overhead of 32 give 320 bytes, which getTotal adds to
		 * m_usedMemory.
		 */
		int getOverhead()
		{
			return m_allocationCount * s_allocationOverhead; 
		}
		
		
		
		int getTotal()
		{
			return m_usedMemory + getOverhead(); 
		}

	}


	static class Allocation
	{
		int m_address;
		int m_context;
		int m_size;
		String m_fileName;
		int m_line;
		int m_refCount;
		long m_timestamp;		
		int m_callStackOffset;
	

	
		/**
		 * Returns null when no stack was recorded, which load marks with offset -1.
		 */
		public int[] getCallStack( MemorySnapshot snapshot )
		{
			if( m_callStackOffset == -1 )
				return null;
			
			// The snapshot file is reopened on every call, and closed however the read ends. At the
			// offset sit a little-endian count followed by that many ints. Any IOException yields
			// null.
			try( DataInputStreamLE dataInputStream = new DataInputStreamLE( new BufferedInputStream( new FileInputStream( snapshot.m_info.m_fileName ) ) ) )
			{
				dataInputStream.skipBytes( m_callStackOffset );

				int[] callStack = new int[ dataInputStream.readIntLE() ];				
				for( int i=0; i<callStack.length; ++i)
					callStack[i] = dataInputStream.readIntLE();
				
				return callStack;
			}
			catch( IOException ex )
			{
				ex.printStackTrace();
				return null;
			}
				
		}

		
		@Override
		public int hashCode()
		{
			// Objects that are equal share an address, so hashing on the address alone agrees with
			// equals.
			return m_address;
		}

		@Override
		public boolean equals( Object obj )
		{
			Allocation other = (Allocation)obj;
			
			return m_address == other.m_address
					&& m_timestamp == other.m_timestamp;
		}

	}



	static class GroupedAllocation
	{
		int m_context;
		int m_size;
		String m_fileName;
		int m_line;
		int m_count;

	}



	/**
	 * @return a snapshot with a single allocator that has no contexts
	 */
	static MemorySnapshot createEmpty()
	{
		MemorySnapshot snapshot = new MemorySnapshot();
		snapshot.m_allocators = new Allocator[1];
		snapshot.m_allocators[0] = new Allocator();
		snapshot.m_allocators[0].m_sharedContexts = new Context[0];
		snapshot.m_allocators[0].m_contexts = new Context[0];		
		return snapshot;
		
	}


	
	/**
	 * The file holds the snapshot name and the allocator count, then per allocator its name,
	 * capacity, shared contexts, contexts and an optional allocation block. The reader is closed
	 * whether or not loading fails.
	 */
	static MemorySnapshot load( Info info ) throws IOException
	{
		System.gc();
		
		
		CountedInputStream dataInputStream = new CountedInputStream( new BufferedInputStream( new FileInputStream( info.m_fileName ) ) );
		DataInputStreamLE reader = new DataInputStreamLE( dataInputStream );

		
		try
		{
			MemorySnapshot snapshot = new MemorySnapshot();
			snapshot.m_name = reader.readString();
			snapshot.m_info = info;
			snapshot.m_allocators = new Allocator[ reader.readIntLE() ];
			for( int allocatorIndex=0; allocatorIndex<snapshot.m_allocators.length; ++allocatorIndex)
			{
				Allocator allocator = snapshot.m_allocators[allocatorIndex] = new Allocator();
				allocator.m_name = reader.readString();
				allocator.m_capacity = reader.readIntLE();
			
			
				allocator.m_sharedContexts = new Context[ reader.readIntLE() ];
				for( int i=0; i<allocator.m_sharedContexts.length; ++i)
				{
					Context context = allocator.m_sharedContexts[i] = new Context();
					context.m_name = reader.readString();
					context.m_allocationCount = reader.readIntLE();
					context.m_usedMemory = reader.readIntLE();
					context.m_peakMemory = reader.readIntLE();
				}		
			
			
				allocator.m_contexts = new Context[ reader.readIntLE() ];
				for( int i=0; i<allocator.m_contexts.length; ++i)
				{
					Context context = allocator.m_contexts[i] = new Context();
					context.m_sharedContext = reader.readIntLE();
					// The name comes from the shared context, which is why the shared contexts are
					// read first.
					context.m_name = allocator.m_sharedContexts[ context.m_sharedContext ].m_name;
					context.m_allocationCount = reader.readIntLE();
					context.m_usedMemory = reader.readIntLE();
					context.m_peakMemory = reader.readIntLE();
				
					context.m_childContexts = new int[ reader.readIntLE() ];
					for( int k=0; k<context.m_childContexts.length; ++k)
						context.m_childContexts[k] = reader.readIntLE();
				}
			

				boolean allocations = reader.readBoolean();
				if( allocations )
				{
					allocator.m_allocations = new Allocation[ reader.readIntLE() ];
					int[] fileNameIndexes = new int[ allocator.m_allocations.length ];
					for( int i=0; i<allocator.m_allocations.length; ++i)
					{
						Allocation allocation = allocator.m_allocations[i] = new Allocation();
						allocation.m_address = reader.readIntLE();
						allocation.m_context = reader.readIntLE();
						allocation.m_size = reader.readIntLE();
						fileNameIndexes[i] = reader.readIntLE();
						allocation.m_line = reader.readIntLE();
						allocation.m_refCount = reader.readIntLE();
						allocation.m_timestamp = reader.readLongLE();
						// The offset is taken just before the depth count, which is where
						// getCallStack starts reading.
						allocation.m_callStackOffset = dataInputStream.getOffset();
					
						int depth = reader.readIntLE();
						if( depth > 0 )
						{
							// The stack entries are skipped here at 4 bytes each, so a depth of 3
							// skips 12 bytes.
							reader.skipBytes( depth * 4 );						
						}
						else
						{
							allocation.m_callStackOffset = -1;
						}
					}
	
					// The file-name table follows all the allocations, so each allocation's index
					// is held in fileNameIndexes until the table is read.
					String[] fileNames = new String[ reader.readIntLE() ];
					for( int i=0; i<fileNames.length; ++i)
					{
						fileNames[i] = reader.readString();
					}
				
					for( int i=0; i<allocator.m_allocations.length; ++i)
					{
						allocator.m_allocations[i].m_fileName = fileNames[ fileNameIndexes[i] ];
					}
				}
	
				// Builds the derived parent links, totals and roots once this allocator's contexts
				// are fully read.
				allocator.updateContexts();
			}
		
		
			System.gc();

			return snapshot;
		}
		finally
		{
			reader.close();
		}
	}

}
